/*
 * Marks Int parameters meant to hold RECOVERY or WRITE. DefaultTombstonesVault acts only on WRITE.
 */
package ai.belmetor.crashv2.postmortem

/**
 * Mode of a [TombstonesVault] created by a [TombstonesVault.Factory]:
 * [RECOVERY] or [WRITE].
 */
@Retention(AnnotationRetention.RUNTIME)
internal annotation class VaultMode {
    companion object {
        const val RECOVERY = 1
        const val WRITE = 2
    }
}
