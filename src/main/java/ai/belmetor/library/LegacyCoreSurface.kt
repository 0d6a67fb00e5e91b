package ai.belmetor.library

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.config.RuntimeConfig
import ai.belmetor.core.config.RuntimeConfigMutator
import ai.belmetor.core.runtime.OrchestratorSurface
import android.app.Application

/**
 * Core surface of the legacy architecture: it keeps the application for the SDK, holds the
 * runtime config the host sets and syncs the architecture rollout for the next process. It hosts
 * no phoenix plugins.
 */
class LegacyCoreSurface private constructor() : BelmetorCoreSurface {
    val runtimeConfig = RuntimeConfig()

    @Volatile
    var enabled = false
        private set

    override fun build(application: Application, token: String, secret: String, config: BelmetorConfig) {
        Thread({ ArchResolver.resolutionSync(application, token).sync() }, ArchResolver.SYNC_ORDER_KEY)
            .start()
    }

    override fun enable() {
        enabled = true
    }

    override fun disable() {
        enabled = false
    }

    override fun bootstrap(application: Application) {
        Belmetor.init(application)
    }

    override fun control(): OrchestratorSurface = object : OrchestratorSurface {
        override fun withConfigMutator(action: (mutateOrchestratorConfig: RuntimeConfigMutator) -> Unit) =
            action(runtimeConfig)
    }

    companion object {
        @JvmStatic
        val instance: LegacyCoreSurface by lazy { LegacyCoreSurface() }
    }
}
