/*
 * Picks which core surface implementation callers use, based on the architecture ArchResolver
 * resolved; since that value is fixed per process, active keeps returning the same surface after
 * its first call.
 */
package ai.belmetor.archbridge

import ai.belmetor.core.PhoenixCoreSurface
import ai.belmetor.core.runtime.OrchestratorSurface
import ai.belmetor.library.LegacyCoreSurface
import android.app.Application

/**
 * Architecture-independent core surface. [Companion.active] returns the implementation
 * for the [Arch] resolved by [ArchResolver].
 */
interface BelmetorCoreSurface {
    fun build(
        application: Application,
        token: String,
        secret: String,
        config: BelmetorConfig,
    )

    fun enable()

    fun disable()

    fun bootstrap(application: Application)

    fun control(): OrchestratorSurface

    companion object {
        /**
         * Phoenix surface, created lazily once and reused afterwards.
         */
        private val phoenixSurface: PhoenixCoreSurface by lazy { PhoenixCoreSurface() }

        /**
         * Returns the phoenix surface when the active arch is PHOENIX, the
         * legacy surface when LEGACY.
         */
        @JvmStatic
        fun active(): BelmetorCoreSurface =
            when (ArchResolver.resolve()) {
                // The phoenix surface is only constructed if this branch is reached, so a legacy
                // session never creates it.
                Arch.PHOENIX -> phoenixSurface
                Arch.LEGACY -> LegacyCoreSurface.instance
            }
    }
}
