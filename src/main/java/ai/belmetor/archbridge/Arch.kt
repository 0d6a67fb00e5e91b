package ai.belmetor.archbridge

/**
 * The SDK architecture that runs in a process.
 */
enum class Arch { PHOENIX, LEGACY }
