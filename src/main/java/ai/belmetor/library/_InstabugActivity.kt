/*
 * Marks an activity as one of the SDK's own screens.
 */
package ai.belmetor.library

interface _InstabugActivity
