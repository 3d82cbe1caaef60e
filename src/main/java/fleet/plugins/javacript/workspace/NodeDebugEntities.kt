package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/** The lines that Node's inspector prints beside its announcement, which the run output swallows. */
fun createDebugStrings() = setOf("For help, see: https://nodejs.org/en/docs/inspector",
                                 "Debugger attached.",
                                 "Waiting for the debugger to disconnect...")

/**
 * Starts the debug session of [proc] on the first of [ports] whose inspector answers. Only Windows
 * browser runs are watched for their ports, so the target counts as Windows.
 */
suspend fun startNodeDebug(proc: RunOutput, ports: Set<Int>, urlInBrowser: String?) {
  val options = ports.firstNotNullOfOrNull { inspectorOptions("127.0.0.1", it, proc.execApiProcess.pid, true) } ?: return
  createDebugSession(proc, options.copy(browserUrl = urlInBrowser), ConcurrentHashMap(), Job(), findPluginScope(JSWorkspacePlugin)) {
    proc.execApiProcess.destroy()
  }
}

/** The debug session of a run's node; its parameters hold the encoded [debuggerOptions]. */
fun ChangeScope.createDebugSessionEntity(node: RunNodeEntity, debuggerOptions: NodeDebuggerOptions, debugSessionId: DebugSessionId) =
  new { DebugSessionEntity(it, node, debugSessionId, Json.encodeToJsonElement(debuggerOptions)) }

/** The debug session of a child node, deleted with it. */
fun ChangeScope.createDebugSessionForNode(node: RunNodeEntity, debuggerOptions: NodeDebuggerOptions, debugSessionId: DebugSessionId) =
  createDebugSessionEntity(node, debuggerOptions, debugSessionId).also { cascade(node, it) }

/** The node, under the run's [node], of a child process that announced its own inspector. */
fun ChangeScope.createDebugChildNode(node: RunNodeEntity, debuggerAddress: NodeDebuggerOptions) =
  new { RunNodeEntity(it, "${node.name} (port ${debuggerAddress.port})", node) }

/** The node of a child process that the child listener found; [linkChildNode] hangs it under the run's node. */
fun ChangeScope.createAttachedChildNode(runTask: RunTask, debugChildProcess: NodeDebuggerChildProcess) =
  new { RunNodeEntity(it, "${runTask.title} (pid ${debugChildProcess.pid}, port ${debugChildProcess.port})") }

/** Hangs [childNode] under the run's node, for its port, with a session that holds [childProcessInfo]. */
fun ChangeScope.linkChildNode(
  mainTaskRunNodeEntity: RunNodeEntity,
  childNode: RunNodeEntity,
  childProcessInfo: NodeDebuggerChildProcess,
  debugChildNodes: MutableMap<Int, RunNodeEntity>,
) {
  childNode.parent = mainTaskRunNodeEntity
  debugChildNodes.putIfAbsent(childProcessInfo.port, childNode)
  val session = new { DebugSessionEntity(it, childNode, DebugSessionId(UID.random()), Json.encodeToJsonElement(childProcessInfo)) }
  cascade(childNode, session)
}

/** Deletes the child nodes, and their sessions with them. */
fun ChangeScope.clearChildNodes(childNodes: MutableMap<Int, RunNodeEntity>) {
  childNodes.values.forEach { delete(it) }
  childNodes.clear()
}
