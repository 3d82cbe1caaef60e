// The host's part, and no more: loads the plug-in as the host editor would, runs the task of a JSON
// task file in the current directory, and prints its output, debug sessions, child nodes and end state.
package example

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunStatus
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.javacript.workspace.JSWorkspacePlugin
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
class TaskFile(val type: String, val title: String = type, val debug: Boolean = false, val task: JsonObject = JsonObject(emptyMap()))

fun readTask(file: File): RunTask = Json.decodeFromString<TaskFile>(file.readText()).let {
  RunTask(it.type, it.title, it.task, FileAddress("local", ProtocolPath(File("").absolutePath)), debugRun = it.debug)
}

fun RunNodeEntity.childNodes() = entities(RunNodeEntity.parentAttr, this)

fun RunNodeEntity.sessions() = (listOf(this) + childNodes()).flatMap { entities(DebugSessionEntity.parentAttr, it) }

/** A run as the host follows it; [ended] completes once it is over and its sessions are ended. */
class HostRun(val output: RunOutput, val ended: Job) {
  val node get() = output.runNodeEntity

  /** As the Stop button: ends the run's debug sessions, or destroys the process of a run without one. */
  suspend fun stop() {
    val sessions = node.sessions()
    if (sessions.isEmpty()) output.execApiProcess.destroy() else change { sessions.forEach { delete(it) } }
  }
}

/** Runs [task] with the launcher for its type, then through the output processors, printing what happens. */
suspend fun run(task: RunTask, print: (String) -> Unit): HostRun {
  val scope = loadPlugin(JSWorkspacePlugin)
  val launcher = JSWorkspacePlugin.launchers[task.type] ?: error("No launcher runs tasks of type ${task.type}")
  val output = JSWorkspacePlugin.outputProcessors.fold(launcher.launch(task)) { out, processor ->
    processor.processOutput(task, out).output
  }
  val node = output.runNodeEntity
  val reported = mutableSetOf<Entity>()
  fun report() {
    node.childNodes().filter(reported::add).forEach { print("[child node] ${it.name}\n") }
    node.sessions().filter(reported::add).forEach { print("[debug session] ${it.parent.name}: ${it.parameters}\n") }
  }
  val watcher = scope.launch {
    while (true) {
      report()
      delay(100)
    }
  }
  return HostRun(output, scope.launch {
    var lineEnded = true
    for (blob in output.output) blob.bytes.decodeToString().let { print(it); lineEnded = it.endsWith("\n") }
    output.execApiProcess.termination.join()
    if (!node.status.terminal) node.status = RunStatus.Finished
    watcher.cancel()
    report()
    // as a debugger disconnects once its process is gone
    change { node.sessions().forEach { delete(it) } }
    print("${if (lineEnded) "" else "\n"}[run ${node.status.name.lowercase()}] ${task.title}\n")
  })
}

fun main(args: Array<String>) = runBlocking {
  val run = run(readTask(File(args.single()))) { kotlin.io.print(it) }
  thread(isDaemon = true) {
    if (readlnOrNull() != null) runBlocking { run.stop() }
  }
  run.ended.join()
  // the plug-in's sagas, such as removing a browser's profile, end before the host does
  loadPlugin(JSWorkspacePlugin).coroutineContext.job.children.forEach { it.join() }
}
