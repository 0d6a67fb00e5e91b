/*
 * Decides once per process whether the phoenix or legacy architecture runs, from a trunk flag and
 * a marker file under filesDir, and hands out a single shared resolution-sync object. bind must
 * run before the first resolve, because resolve caches its answer; if resolve comes first,
 * markerFile is still null and LEGACY sticks for the process. The resolution sync builds its own
 * file paths from the context it is given and does not use the bound marker file.
 */
package ai.belmetor.archbridge

import ai.belmetor.library.internal.trunkmanagement.TrunkFlags
import android.content.Context
import java.io.File

/**
 * Session-stable architecture resolver.
 *
 * The active [Arch] is computed lazily on the first [resolve] call and cached via `by lazy`
 * for the rest of the process lifetime; disk is only touched by [internalResolve] on that
 * first call.
 *
 * Resolution order (marker wins):
 *   • Trunk flag present AND marker file exists -> [Arch.PHOENIX]
 *   • Trunk flag absent OR marker missing       -> [Arch.LEGACY]
 */
object ArchResolver {

    /**
     * Marker file, relative to filesDir, whose presence selects [Arch.PHOENIX].
     */
    private const val MARKER_RELATIVE_PATH: String = "belmetor-arch/phoenix.arch"

    /**
     * Path, relative to filesDir, of the rollout state file used by the resolution-sync component.
     */
    private const val COIN_RELATIVE_PATH: String = "belmetor-arch/phoenix.rollout"

    /**
     * Base URL for the resolution-sync component.
     */
    private const val BASE_URL: String = "https://api.vendor.example"

    /**
     * Version of this SDK, passed to the resolution-sync component.
     */
    internal const val VERSION_NAME: String = "19.10.1"

    /**
     * OS name passed to the resolution-sync component.
     */
    private const val OS_NAME: String = "android"

    /**
     * Order key for the resolution sync.
     */
    const val SYNC_ORDER_KEY: String = "belmetor-arch-sync"

    /**
     * Set by bind and read only by internalResolve; Volatile so a bind on one thread is seen by a
     * resolve on another.
     */
    @Volatile
    private var markerFile: File? = null

    @Volatile
    private var resolutionSyncInstance: ResolutionSync? = null

    /**
     * The active [Arch] for the current runtime session, resolved once on first access.
     */
    private val archInPlay: Arch by lazy {
        internalResolve()
    }

    /**
     * Returns the session-stable [Arch].
     */
    @JvmStatic
    fun resolve(): Arch = archInPlay

    /**
     * Binds the resolver to the application's filesDir. Does nothing when the context or its
     * filesDir is null. An already resolved [resolve] value is not recomputed.
     */
    @JvmStatic
    fun bind(context: Context?) {
        // A null context or filesDir leaves any earlier marker file in place.
        val filesDirectory = context?.filesDir ?: return
        markerFile = File(filesDirectory, MARKER_RELATIVE_PATH)
    }

    /**
     * Resolution decision tree, run by [archInPlay]'s lazy initializer.
     */
    @JvmStatic
    internal fun internalResolve(): Arch {
        // Both conditions are needed: a missing marker, an unbound resolver or the flag being off
        // each yields LEGACY.
        if (TrunkFlags.phoenixArch && markerFile?.exists() == true) {
            return Arch.PHOENIX
        }

        return Arch.LEGACY
    }

    /**
     * Test-only reset of the cached [ResolutionSync].
     */
    @JvmStatic
    internal fun resetResolutionSyncForTest() {
        // Lets the next resolutionSync call build a fresh instance.
        resolutionSyncInstance = null
    }

    /**
     * Returns the process-wide [ResolutionSync], creating it on the first call.
     */
    @JvmStatic
    fun resolutionSync(
        context: Context,
        appToken: String,
    ): ResolutionSync =
        resolutionSyncInstance ?: synchronized(this) {
            // Double-checked under the object lock so concurrent callers share one instance;
            // context and appToken only matter to the call that creates it, and arguments of later
            // calls are ignored.
            resolutionSyncInstance ?: createResolutionSync(context, appToken).also {
                resolutionSyncInstance = it
            }
        }

    /**
     * Creates a [ResolutionSync] backed by the marker and rollout files under filesDir.
     */
    @JvmStatic
    fun createResolutionSync(
        context: Context,
        appToken: String,
    ): ResolutionSync =
        ResolutionSyncImpl(
            baseUrl = BASE_URL,
            appToken = appToken,
            versionName = VERSION_NAME,
            osName = OS_NAME,
            markerFile = File(context.filesDir, MARKER_RELATIVE_PATH),
            stateCoinFile = File(context.filesDir, COIN_RELATIVE_PATH),
        )
}
