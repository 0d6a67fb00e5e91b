package ai.belmetor.core.threading

/** Runs tasks one at a time in submission order; the phoenix start's runs on one named thread. */
fun interface SerialExecutor {
    fun execute(task: Runnable)
}
