/*
 * Joins the reader and writer sides of the tombstone store and supplies a factory for each side.
 * The default factory builds a DefaultTombstonesVault for either side, and all of them report to
 * the same DiagnosticsRecorder.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import java.io.File

/**
 * Combined writer + reader for the tombstones vault.
 *
 * @see TombstonesReader
 * @see TombstonesWriter
 */
internal interface TombstonesVault : TombstonesReader, TombstonesWriter {
    /**
     * Default factory creating [DefaultTombstonesVault] instances that report
     * to the given [DiagnosticsRecorder].
     */
    class DefaultFactory(private val diagnostics: DiagnosticsRecorder) : Factory {
        /**
         * Returns only the reader side, so a recovery instance leaves the directory uncreated and
         * exposes no write.
         */
        override fun forRecovery(base: File): TombstonesReader = DefaultTombstonesVault(
            mode = VaultMode.RECOVERY,
            base = base,
            diagnostics = diagnostics,
        )

        /**
         * Returns only the writer side. Building it creates the tombstones directory under base as
         * a side effect.
         */
        override fun forWrite(base: File): TombstonesWriter = DefaultTombstonesVault(
            mode = VaultMode.WRITE,
            base = base,
            diagnostics = diagnostics,
        )
    }

    interface Factory {
        /**
         * Reader in [VaultMode.RECOVERY] mode; does not create the vault directory.
         */
        fun forRecovery(base: File): TombstonesReader

        /**
         * Writer in [VaultMode.WRITE] mode; creates the vault directory.
         */
        fun forWrite(base: File): TombstonesWriter
    }
}
