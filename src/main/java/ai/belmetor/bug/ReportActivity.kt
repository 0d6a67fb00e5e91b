/*
 * The SDK's report screen, the one the report intent opens.
 */
package ai.belmetor.bug

import android.app.Activity

class ReportActivity : Activity()
