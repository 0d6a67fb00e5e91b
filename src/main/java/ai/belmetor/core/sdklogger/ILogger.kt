package ai.belmetor.core.sdklogger

/**
 * SDK logger: one single-letter method per level, each taking a tag and a message.
 */
public interface ILogger {
    /** Verbose. */
    public fun v(tag: String, msg: String)

    /** Debug. */
    public fun d(tag: String, msg: String)

    /** Info. */
    public fun i(tag: String, msg: String)

    /** Warning. */
    public fun w(tag: String, msg: String)

    /** Error. */
    public fun e(tag: String, msg: String)

    /** Error with the throwable that caused it. */
    public fun e(tag: String, msg: String, throwable: Throwable)

    /** Persist-level: a line that must reach the log whatever its level settings. */
    public fun p(tag: String, msg: String)
}
