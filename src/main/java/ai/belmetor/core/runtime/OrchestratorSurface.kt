package ai.belmetor.core.runtime

/**
 * Narrow interface over the config orchestrator that plugins need.
 */
public interface OrchestratorSurface {

    /**
     * Mutate the orchestrator's config.
     */
    public fun withConfigMutator(action: (mutateOrchestratorConfig: (Any?) -> Unit) -> Unit)
}
