package ai.belmetor.core

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.config.RuntimeConfig
import ai.belmetor.core.config.RuntimeConfigMutator
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.LogDiagnosticsRecorder
import ai.belmetor.core.platform.DeviceClock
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
import ai.belmetor.crashv2.CrashesPlugin
import ai.belmetor.library.Belmetor
import android.app.Application
import android.content.Context
import android.os.Process
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Core surface of the phoenix architecture. [build] creates the plugin services, the crash plugin
 * and the postmortem agent; [enable] starts the plugins with the resolved config, [control]'s
 * config changes reconfigure them and [disable] shuts them down. [bootstrap] runs the postmortem
 * of the previous process that its ledger names.
 */
class PhoenixCoreSurface : BelmetorCoreSurface, OrchestratorSurface {
    private val logger = AndroidLogger()
    private val diagnostics = LogDiagnosticsRecorder(logger)
    private val runtimeConfig = RuntimeConfig()
    private val plugins = CopyOnWriteArrayList<Plugin>()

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
        val built = PluginServices(DeviceClock(), logger, diagnostics, baseDir(application), DefaultUncaughtExceptionBinder())
        services = built
        plugins += CrashesPlugin.create(built)
        Thread { ArchResolver.resolutionSync(application, token).sync() }.start()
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
    }

    override fun bootstrap(application: Application) {
        Belmetor.init(application)
        val agent = ProcessPostmortemAgentRegistry.candidates.firstNotNullOfOrNull { name ->
            runCatching {
                Class.forName(name).getMethod("create", Context::class.java, File::class.java, ILogger::class.java, DiagnosticsRecorder::class.java)
                    .invoke(null, application, baseDir(application), logger, diagnostics) as ProcessPostmortemAgent
            }.getOrNull()
        } ?: return
        // The ledger names the previous process (pid and start time) and is then taken over by this one.
        val ledger = File(baseDir(application).apply { mkdirs() }, "process.ledger")
        val previous = runCatching { ledger.readText().split(' ').let { ProcessLedger(it[0].toInt(), it[1].toLong(), null) } }.getOrNull()
        ledger.writeText("${Process.myPid()} ${DeviceClock().microTime}")
        postmortem = agent.detect(PostmortemInput(resolvedConfig(), previous, null))
        info(logger, "PhoenixCoreSurface", "postmortem", "Previous process: ${postmortem.attributedToProcess?.eventType}")
    }

    override fun control(): OrchestratorSurface = this

    @Synchronized
    override fun withConfigMutator(action: (mutateOrchestratorConfig: RuntimeConfigMutator) -> Unit) {
        action(runtimeConfig)
        if (!enabled) return
        val resolved = resolvedConfig()
        plugins.forEach { it.reconfigure(resolved) }
    }
}
