package ai.belmetor.core.config

/**
 * Write surface for runtime config values.
 */
interface RuntimeConfigMutator {
    /** Sets an int value for [key]. */
    fun setRuntime(key: String, value: Int)

    /** Sets a float value for [key]. */
    fun setRuntime(key: String, value: Float)

    /** Sets a bool value for [key]. */
    fun setRuntime(key: String, value: Boolean)

    /** Sets a string value for [key]. */
    fun setRuntime(key: String, value: String)
}
