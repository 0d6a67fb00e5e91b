/*
 * Holds postmortem agent implementations as fully qualified class names, plain strings only.
 */
package ai.belmetor.core.postmortem

/**
 * Class names of known [ProcessPostmortemAgent] implementations.
 */
internal object ProcessPostmortemAgentRegistry {
    val candidates: List<String> = listOf("ai.belmetor.crashv2.postmortem.DefaultProcessPostmortemAgent")
}
