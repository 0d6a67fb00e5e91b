/*
 * Extension functions on ILogger that take an extra area argument and send every level through the
 * one private phxMessage formatter. Each function calls the matching single-letter logger method.
 * The tag is passed through untouched and only the statement is rewritten.
 */
package ai.belmetor.core.sdklogger

/**
 * Phx-tagged logging extensions. Each call path prepends `phx-$area: ` to the
 * statement before delegating to the underlying [ILogger].
 */

/** Debug-level Phoenix log. */
public fun ILogger.debug(tag: String, area: String, statement: String) {
    // Only the statement gains the prefix; for example, area "net" and statement "retry" reach d
    // as "phx-net: retry", with the tag unchanged.
    d(tag, phxMessage(area, statement))
}

/** Error-level Phoenix log with throwable. */
public fun ILogger.error(tag: String, area: String, statement: String, throwable: Throwable) {
    // The two error overloads differ only in arity, so passing a throwable selects this one, which
    // forwards it as the third argument.
    e(tag, phxMessage(area, statement), throwable)
}

/** Info-level Phoenix log. */
public fun ILogger.info(tag: String, area: String, statement: String) {
    i(tag, phxMessage(area, statement))
}

/** Persist-level Phoenix log. */
public fun ILogger.persist(tag: String, area: String, statement: String) {
    p(tag, phxMessage(area, statement))
}

/**
 * Constructs the Phx-tagged message: `phx-${area}: ${statement}`.
 */
private fun phxMessage(area: String, statement: String): String = "phx-$area: $statement"

/** Verbose-level Phoenix log. */
public fun ILogger.verbose(tag: String, area: String, statement: String) {
    v(tag, phxMessage(area, statement))
}

/** Warn-level Phoenix log. */
public fun ILogger.warn(tag: String, area: String, statement: String) {
    w(tag, phxMessage(area, statement))
}

/**
 * Error-level Phoenix log without throwable.
 */
public fun ILogger.error(tag: String, area: String, statement: String) {
    // Without a throwable the two-argument e is called, and the message text is built exactly as
    // in the throwable overload.
    e(tag, phxMessage(area, statement))
}
