/*
 * Functions over an ILogger that take an extra area (module) argument and send every level through the
 * one private phxMessage formatter. Each function calls the matching single-letter logger method.
 * The tag is passed through untouched and only the statement is rewritten.
 */
package ai.belmetor.core.sdklogger

/**
 * Phx-tagged logging functions. Each call path prepends `phx-$area: ` to the
 * statement before delegating to the underlying [ILogger].
 */

/** Debug-level Phoenix log. */
public fun debug(logger: ILogger, tag: String, module: String, message: String) {
    // Only the statement gains the prefix; for example, module "net" and message "retry" reach d
    // as "phx-net: retry", with the tag unchanged.
    logger.d(tag, phxMessage(module, message))
}

/** Error-level Phoenix log with throwable. */
public fun error(logger: ILogger, tag: String, module: String, message: String, throwable: Throwable) {
    // The two error overloads differ only in arity, so passing a throwable selects this one, which
    // forwards it as the third argument.
    logger.e(tag, phxMessage(module, message), throwable)
}

/** Info-level Phoenix log. */
public fun info(logger: ILogger, tag: String, module: String, message: String) {
    logger.i(tag, phxMessage(module, message))
}

/** Persist-level Phoenix log. */
public fun persist(logger: ILogger, tag: String, module: String, message: String) {
    logger.p(tag, phxMessage(module, message))
}

/**
 * Constructs the Phx-tagged message: `phx-${area}: ${statement}`.
 */
private fun phxMessage(area: String, statement: String): String = "phx-$area: $statement"

/** Verbose-level Phoenix log. */
public fun verbose(logger: ILogger, tag: String, module: String, message: String) {
    logger.v(tag, phxMessage(module, message))
}

/** Warn-level Phoenix log. */
public fun warn(logger: ILogger, tag: String, module: String, message: String) {
    logger.w(tag, phxMessage(module, message))
}

/**
 * Error-level Phoenix log without throwable.
 */
public fun error(logger: ILogger, tag: String, module: String, message: String) {
    // Without a throwable the two-argument e is called, and the message text is built exactly as
    // in the throwable overload.
    logger.e(tag, phxMessage(module, message))
}
