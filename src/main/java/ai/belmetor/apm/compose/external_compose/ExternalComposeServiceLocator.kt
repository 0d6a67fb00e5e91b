/*
 * Lazily builds one shared configuration provider from the compose span configuration and caches
 * it, using double-checked locking on the ServiceLocator lock.
 */
package ai.belmetor.apm.compose.external_compose

import ai.belmetor.apm.compose.compose_spans.ComposeSpanManager
import ai.belmetor.apm.di.ServiceLocator

internal object ExternalComposeServiceLocator {
    @Volatile
    private var configurationProviderInstance: ExternalComposeConfigurationProvider? = null

    private fun createConfigurationsProvider(): ComposeConfigurationProviderImpl? {
        return ComposeSpanManager.getComposeSpanConfiguration()?.let { configurations ->
            ComposeConfigurationProviderImpl(configurations).also {
                configurationProviderInstance = it
            }
        }
    }

    /**
     * Returns null while no span configuration exists; nothing is cached then, so a later call
     * tries again.
     */
    fun getConfigurationProvider(): ExternalComposeConfigurationProvider? =
        configurationProviderInstance ?: synchronized(ServiceLocator.getLock()) {
            configurationProviderInstance ?: createConfigurationsProvider()
        }
}
