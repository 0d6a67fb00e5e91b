package ai.belmetor.core

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.client.Client
import ai.belmetor.core.client.ClientImpl
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.config.RuntimeConfig
import ai.belmetor.core.config.RuntimeConfigMutator
import ai.belmetor.core.contexts.AppContext
import ai.belmetor.core.contexts.ContextsHub
import ai.belmetor.core.contexts.OsContext
import ai.belmetor.core.contexts.SdkContext
import ai.belmetor.core.datahub.EmptyDataHub
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.LogDiagnosticsRecorder
import ai.belmetor.core.platform.DeviceClock
import ai.belmetor.core.postmortem.CurrentProcessInfo
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.core.postmortem.ProcessPostmortemAgent
import ai.belmetor.core.postmortem.ProcessPostmortemAgentRegistry
import ai.belmetor.core.runtime.DefaultUncaughtExceptionBinder
import ai.belmetor.core.runtime.OrchestratorSurface
import ai.belmetor.core.runtime.Plugin
import ai.belmetor.core.runtime.PluginServices
import ai.belmetor.core.sdklogger.AndroidLogger
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.session.SessionInfo
import ai.belmetor.core.storage.AtomicFile
import ai.belmetor.core.threading.SerialExecutor
import ai.belmetor.core.transport.OutboxTransport
import ai.belmetor.crashv2.CrashesPlugin
import ai.belmetor.library.Belmetor
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Core surface of the phoenix architecture. [build] creates the plugin services and the crash
 * plugin; [enable] starts the plugins with the resolved config, [control]'s
 * config changes reconfigure them and [disable] shuts them and the envelope client down.
 * [bootstrap] creates the postmortem agent and the envelope client, runs the postmortem of the
 * previous process that its ledger names, with the config that process last saw, and hands what it
 * finds to the client; the tombstones of the events enqueued are then cleaned up.
 */
class PhoenixCoreSurface : BelmetorCoreSurface, OrchestratorSurface {
    private val logger = AndroidLogger()
    private val diagnostics = LogDiagnosticsRecorder(logger)
    private val runtimeConfig = RuntimeConfig()
    private val plugins = CopyOnWriteArrayList<Plugin>()
    private val clock = DeviceClock()

    /** This process's session, recorded in the ledger for the envelopes of the next launch. */
    private val session = SessionInfo(UUID.randomUUID().toString(), UUID.randomUUID().toString())
    private val clientExecutor = Executors.newSingleThreadExecutor { Thread(it, "belmetor-client") }

    @Volatile
    private var client: Client? = null

    @Volatile
    private var config: BelmetorConfig = BelmetorConfig()

    @Volatile
    private var enabled = false

    /** The services handed to the plugins, made by [build]. */
    var services: PluginServices? = null
        private set

    /** What [bootstrap] found about the previous process. */
    internal var postmortem: PostmortemResult = PostmortemResult.EMPTY
        private set

    private fun resolvedConfig() = ResolvedConfig(config.remoteConfig, runtimeConfig)

    private fun baseDir(context: Context) = File(context.filesDir, "belmetor-phoenix")

    @Synchronized
    override fun build(application: Application, token: String, secret: String, config: BelmetorConfig) {
        if (services != null) return
        this.config = config
        val built = PluginServices(clock, logger, diagnostics, baseDir(application), DefaultUncaughtExceptionBinder())
        services = built
        plugins += CrashesPlugin.create(built)
        saveSeenConfig(built.baseDir)
        Thread({ ArchResolver.resolutionSync(application, token).sync() }, ArchResolver.SYNC_ORDER_KEY)
            .start()
    }

    @Synchronized
    override fun enable() {
        if (enabled || services == null) return
        enabled = true
        val resolved = resolvedConfig()
        plugins.forEach { it.start(resolved) }
    }

    @Synchronized
    override fun disable() {
        if (!enabled) return
        enabled = false
        plugins.forEach { it.shutdown() }
        client?.shutdown()
    }

    override fun bootstrap(application: Application) {
        Belmetor.init(application)
        val agent = ProcessPostmortemAgentRegistry.candidates.firstNotNullOfOrNull { name ->
            runCatching {
                Class.forName(name).getMethod("create", Context::class.java, File::class.java, ILogger::class.java, DiagnosticsRecorder::class.java)
                    .invoke(null, application, baseDir(application), logger, diagnostics) as ProcessPostmortemAgent
            }.getOrNull()
        } ?: return
        val base = baseDir(application).apply { mkdirs() }
        // The ledger names the previous process (pid, start time and session) and is then taken over
        // by this one; so does the config it last saw.
        val ledger = File(base, "process.ledger")
        val previous = runCatching {
            ledger.readText().split(' ').let {
                ProcessLedger(it[0].toInt(), it[1].toLong(), null) to SessionInfo(it[2], it[3])
            }
        }.getOrNull()
        ledger.writeText("${Process.myPid()} ${clock.microTime} ${session.id} ${session.launchId}")
        val lastSeenConfig = runCatching {
            val seen = JSONObject(File(base, SEEN_CONFIG).readText())
            val runtime = RuntimeConfig().apply { restore(seen.getJSONObject("runtime")) }
            ResolvedConfig(seen.optJSONObject("remote"), runtime)
        }.getOrNull()
        saveSeenConfig(base)
        postmortem = agent.detect(PostmortemInput(lastSeenConfig, previous?.first, currentProcess()))
        info(
            logger,
            "PhoenixCoreSurface",
            "postmortem",
            "Previous process: ${postmortem.attributedToProcess?.eventType}",
        )
        val client = createClient(application, base).also { this.client = it }
        val events = listOfNotNull(postmortem.attributedToProcess) + postmortem.unattributed
        // Only the events enqueued are handed off; the others keep their tombstones.
        val handedOff = previous?.let { (_, previousSession) ->
            events.filter { client.captureTerminalEvent(it, previousSession) }
        }
        agent.cleanup(handedOff.orEmpty().map { it.id }.toSet())
    }

    /** This process's importance and its start time in epoch microseconds. */
    private fun currentProcess(): CurrentProcessInfo {
        val state = RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        val sinceStartMillis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        return CurrentProcessInfo(state.importance, clock.microTime - sinceStartMillis * 1_000L)
    }

    /** The envelope client: its envelopes end in the outbox under [base]. */
    private fun createClient(application: Application, base: File): Client {
        val app = application.packageManager.getPackageInfo(application.packageName, 0)
        return ClientImpl(
            transport = OutboxTransport(File(base, "outbox")),
            dataHub = EmptyDataHub,
            sessionContextProvider = { session },
            contextsHub = ContextsHub(
                AppContext(
                    application.packageName,
                    app.versionName.orEmpty(),
                    app.longVersionCode.toString(),
                ),
                SdkContext("belmetor-android/${ArchResolver.VERSION_NAME}"),
                OsContext("Android ${Build.VERSION.RELEASE}", Build.VERSION.SDK_INT),
            ),
            dataExecutor = SerialExecutor(clientExecutor::execute),
            logger = logger,
            diagnostics = diagnostics,
        )
    }

    /** Keeps the config this process has seen (remote and runtime) for the next launch's postmortem. */
    private fun saveSeenConfig(base: File) {
        val seen = JSONObject().put("remote", config.remoteConfig).put("runtime", runtimeConfig.toJson())
        AtomicFile(File(base.apply { mkdirs() }, SEEN_CONFIG)).write(seen.toString().toByteArray())
    }

    override fun control(): OrchestratorSurface = this

    @Synchronized
    override fun withConfigMutator(action: (mutateOrchestratorConfig: RuntimeConfigMutator) -> Unit) {
        action(runtimeConfig)
        services?.let { saveSeenConfig(it.baseDir) }
        if (!enabled) return
        val resolved = resolvedConfig()
        plugins.forEach { it.reconfigure(resolved) }
    }

    private companion object {
        const val SEEN_CONFIG = "config.seen"
    }
}
