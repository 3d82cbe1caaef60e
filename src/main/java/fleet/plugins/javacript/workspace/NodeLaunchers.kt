/*
 * Turns each task type into a running process or a process-less run. The Node and npm launchers
 * read their task from the run's JSON, skipping unknown keys. They then share runExecutable, which
 * finds the executable on the run's host and starts it in the plug-in's scope with the debug-aware
 * environment. The attach launcher first asks the remote inspector for a target through
 * inspectorOptions. If one answers, it makes an empty process-less run and starts a debug session
 * on it; otherwise it shows the failed panel.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.EntityType
import fleet.api.isWindows
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.topology.Host
import fleet.javascript.protocol.NodeAttachTask
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.javascript.protocol.NodeJsTask
import fleet.javascript.protocol.NpmTask
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.javascript.common.node.detectCommonSystemExecutable
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Runs [executable] (node or npm, as found on the run's host) with [args]. */
private suspend fun runExecutable(runTask: RunTask, executable: String, args: List<String>): RunOutput {
  // A host that cannot be looked up gives null just as a missing executable does, and both end in
  // the failed panel. "nodejs" is the folder searched under the Windows program folders.
  val path = Host.lookup(runTask.workingDir.hostId)?.detectCommonSystemExecutable(executable, runTask.environment, "nodejs")
             ?: return failedPanel(runTask, "Cannot find $executable. Make sure that Node.js is installed on your machine.")
  // augmentEnv adds --inspect=0 only when the task is a debug run.
  return runProcess(taskName = runTask.title,
                    program = path.joinToString(),
                    args = args,
                    workingDir = runTask.workingDir,
                    environment = runTask.augmentEnv(),
                    scope = findPluginScope(JSWorkspacePlugin))
}

internal data class NodeCommandLauncher(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<NodeCommandLauncher>(NodeCommandLauncher::class, ::NodeCommandLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    /**
     * Unknown keys in the task JSON are skipped, but a task without "file" has no default and
     * makes the decode throw out of launch.
     */
    val nodeTask: NodeJsTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(runTask.task)
    return runExecutable(runTask, "node", listOf(nodeTask.file) + nodeTask.arguments)
  }
}

internal data class NpmCommandLauncher(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<NpmCommandLauncher>(NpmCommandLauncher::class, ::NpmCommandLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    val npmTask: NpmTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(runTask.task)
    /**
     * For example, {"script": "start", "arguments": ["x"]} gives the command line npm run start x.
     */
    return runExecutable(runTask, "npm", listOf("run", npmTask.script) + npmTask.arguments)
  }
}

internal data class NodeAttachLauncher(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<NodeAttachLauncher>(NodeAttachLauncher::class, ::NodeAttachLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    val attachTask: NodeAttachTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(runTask.task)
    /**
     * A host that is unknown, or whose OS is unknown, counts as not Windows.
     */
    val windows = Host.lookup(runTask.workingDir.hostId)?.os?.isWindows == true
    /**
     * The pid is null, since the inspected process was not started by this run.
     */
    val options = inspectorOptions(attachTask.host, attachTask.port, null, windows)
                  ?: return failedPanel(runTask, "No Node.js inspector answers on ${attachTask.host}:${attachTask.port}.")
    /**
     * The run shows no text and stays open until its placeholder process is destroyed.
     */
    val runOutput = runWithoutProcess(runTask, "")
    // The attached process is not ours: ending the session only ends the run.
    createDebugSession(runOutput, options, ConcurrentHashMap(), Job(), findPluginScope(JSWorkspacePlugin)) {
      runOutput.execApiProcess.destroy()
    }
    return runOutput
  }
}

/**
 * The address of the first target of the inspector on [host] and [port], as it answers GET
 * /json/list; null where nothing answers.
 */
internal suspend fun inspectorOptions(host: String, port: Int, pid: Int?, windows: Boolean): NodeDebuggerOptions? =
  withContext(Dispatchers.IO) {
    runCatching {
      // The inspector answers with a JSON array of targets, and only the first one's
      // webSocketDebuggerUrl is parsed. Refused connections, bad JSON, an empty array (where
      // first() throws) and a target without that key all end as null through runCatching.
      val targets = Json.parseToJsonElement(URI("http://$host:$port/json/list").toURL().readText()).jsonArray
      parseConnectionOptionsOrNull(targets.first().jsonObject.getValue("webSocketDebuggerUrl").jsonPrimitive.content, pid, windows)
    }.getOrNull()
  }
