/*
 * Immutable value object for the proactive reporting settings, made only through Builder, which
 * collects the flag and two gaps and copies them into the instance on build.
 */
package ai.belmetor.bug

/**
 * Holds the configurations of proactive reporting.
 */
class ProactiveReportingConfigs private constructor(
    enabled: Boolean,
    detectionGap: Long,
    modalsGap: Long,
) {
    /**
     * Checks whether proactive reporting is enabled or not.
     *
     * @return true for enabled, false otherwise
     */
    val isEnabled: Boolean

    /**
     * Gets the delay after a frustrating experience is detected to show the modal.
     *
     * @return the delay, default 0
     */
    val detectionGap: Long

    /**
     * Gets the minimum waiting time between two frustrating experience modals.
     *
     * @return the waiting time, default 0
     */
    val modalsGap: Long

    /**
     * A builder of the Proactive Reporting configurations.
     *
     */
    class Builder {
        /**
         * Defaults when a setter is not called: disabled, with zero detection gap and zero gap
         * between modals.
         */
        private var enabled: Boolean = false
        private var detectionGap: Long = 0
        private var modalsGap: Long = 0


        fun isEnabled(enabled: Boolean): Builder {
            this.enabled = enabled
            return this
        }

        /**
         * Stored as detectionGap; no check is made, so negative or zero values pass through
         * unchanged.
         */
        fun setModalDelayAfterDetection(modalDelay: Long): Builder {
            this.detectionGap = modalDelay
            return this
        }

        /**
         * Stored as modalsGap, with no range check either.
         */
        fun setGapBetweenModals(gap: Long): Builder {
            this.modalsGap = gap
            return this
        }

        /**
         * Builds the `ProactiveReportingConfigs` backed by the current configurations of the proactive reporting.
         *
         * @return A `ProactiveReportingConfigs` instance backed by the current configurations.
         */
        fun build(): ProactiveReportingConfigs =
            ProactiveReportingConfigs(enabled, detectionGap, modalsGap)
    }

    /**
     * Copies the constructor arguments into read-only properties, so reusing or changing the
     * Builder afterwards does not affect an instance already built.
     */
    init {
        isEnabled = enabled
        this.detectionGap = detectionGap
        this.modalsGap = modalsGap
    }
}
