/*
 * Lets lint check priority Int arguments; SOURCE retention keeps the annotation out of compiled
 * classes.
 */
package ai.belmetor.core.diagnostics

import androidx.annotation.IntDef

/**
 * Priority of a diagnostic exception report: [NORMAL] (the default) or [HIGH].
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(DiagnosticPriority.NORMAL, DiagnosticPriority.HIGH)
public annotation class DiagnosticPriority {
    /**
     * Plain Int constants, so a priority costs no object.
     */
    companion object {
        /** High priority. */
        const val HIGH: Int = 1

        /** Default priority. */
        const val NORMAL: Int = 0
    }
}
