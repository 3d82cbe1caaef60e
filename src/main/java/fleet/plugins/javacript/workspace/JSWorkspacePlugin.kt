package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunStatus
import fleet.common.run.api.debug
import fleet.javascript.protocol.BrowserTask
import fleet.javascript.protocol.NodeAttachTask
import fleet.javascript.protocol.NodeJsTask
import fleet.javascript.protocol.NpmTask
import fleet.kernel.change
import fleet.kernel.plugins.Plugin
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.ExecApiProcess
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import kotlinx.coroutines.channels.Channel

/**
 * The plug-in the host loads: it hands over its entity types and, once loaded, has a launcher for
 * each task type it runs and the output processors that each run's output goes through.
 */
object JSWorkspacePlugin : Plugin {
  override val entityTypeProvider get() = NodeLauncherEntityTypeProvider

  lateinit var launchers: Map<String, RunTaskLauncher>
    private set
  lateinit var outputProcessors: List<RunTaskOutputProcessor>
    private set

  override fun ChangeScope.load() {
    launchers = mapOf(NodeJsTask.TYPE to new(NodeCommandLauncher),
                      NpmTask.TYPE to new(NpmCommandLauncher),
                      BrowserTask.TYPE to new(BrowserLauncher),
                      NodeAttachTask.TYPE to new(NodeAttachLauncher))
    outputProcessors = listOf(new(NodeDebugSessionStarter))
  }
}

/** A run that starts no process: its output is [text], and it ends when its process is destroyed. */
internal suspend fun runWithoutProcess(runTask: RunTask, text: String): RunOutput {
  val output = Channel<Blob>(1).apply { trySend(Blob(text.encodeToByteArray())) }
  val process = ExecApiProcess(null).apply { termination.invokeOnCompletion { output.close() } }
  return RunOutput(change { new { RunNodeEntity(it, runTask.title) } }, process, output)
}

/** A run that starts no process and ends at once as failed, showing [message]. */
suspend fun failedPanel(runTask: RunTask, message: String): RunOutput =
  runWithoutProcess(runTask, message).apply {
    runNodeEntity.status = RunStatus.Failed
    execApiProcess.destroy()
  }

/**
 * The task's environment. A debug run adds --inspect=0 to NODE_OPTIONS, so that every node process
 * it starts, children too, opens its own inspector.
 */
fun RunTask.augmentEnv(): Map<String, String> =
  if (!debug) environment
  else environment + ("NODE_OPTIONS" to listOfNotNull(environment["NODE_OPTIONS"], "--inspect=0").joinToString(" "))

/** The names of a browser's executable on each OS, and the suffixes of its nightly builds. */
data class ExecutableName(val windows: String, val macos: String, val linux: String, val nightlySuffixes: List<String>)

/** A browser that [BrowserLauncher] starts: Chromium-based, so that its debug flags apply. */
data class BrowserExecutable(
  val browserKind: String,
  val executableName: ExecutableName,
  val dirOnWindows: String,
  val defaultOptions: List<String> = listOf("--no-first-run", "--no-default-browser-check"),
)

val browserExecutables = listOf(
  BrowserExecutable("chrome", ExecutableName("chrome", "Google Chrome", "google-chrome", listOf("beta", "unstable")), "Google\\Chrome\\Application"),
  BrowserExecutable("chromium", ExecutableName("chrome", "Chromium", "chromium", listOf("browser")), "Chromium\\Application"),
  BrowserExecutable("edge", ExecutableName("msedge", "Microsoft Edge", "microsoft-edge", listOf("beta", "dev")), "Microsoft\\Edge\\Application"),
)
