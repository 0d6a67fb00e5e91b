package ai.belmetor.library.internal.trunkmanagement

/**
 * Flags of features that ship in trunk before they are released.
 */
object TrunkFlags {
    /** Lets [ai.belmetor.archbridge.ArchResolver] pick the phoenix architecture. */
    const val phoenixArch: Boolean = true
}
