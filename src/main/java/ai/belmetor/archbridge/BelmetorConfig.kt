package ai.belmetor.archbridge

import org.json.JSONObject

/**
 * Configuration the host hands to [BelmetorCoreSurface.build]: the config object that the core
 * resolves its plugins' settings from, or null to run on their defaults.
 */
class BelmetorConfig(val remoteConfig: JSONObject? = null)
