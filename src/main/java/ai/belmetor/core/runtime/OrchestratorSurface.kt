package ai.belmetor.core.runtime

import ai.belmetor.core.config.RuntimeConfigMutator

/**
 * Narrow interface over the config orchestrator that plugins need.
 */
public interface OrchestratorSurface {

    /**
     * Mutate the orchestrator's config.
     */
    public fun withConfigMutator(action: (mutateOrchestratorConfig: RuntimeConfigMutator) -> Unit)
}
