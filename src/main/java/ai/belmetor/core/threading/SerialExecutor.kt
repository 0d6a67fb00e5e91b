package ai.belmetor.core.threading

/** Runs tasks one at a time in submission order; handed in by the library's caller. */
fun interface SerialExecutor {
    fun execute(task: Runnable)
}
