/*
 * Watches the standard output of Node, npm and browser run tasks started in debug mode and turns
 * announced debugger connection details into debug sessions. Each stdout line is parsed for
 * connection options. A newly seen port first launches a child-listener saga and then a debug
 * session, while other lines are forwarded with CRLF endings. Per-run state lives in the set and
 * maps built for each observed output.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.api.isWindows
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.topology.Host
import fleet.javascript.protocol.BrowserTask
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeJsTask
import fleet.javascript.protocol.NpmTask
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineProcessor
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.decodeFromJsonElement

data class NodeDebugSessionStarter(override val eid: EID) : RunTaskOutputProcessor {
  /**
   * Any other task type, or a run without debug, returns the previous output unchanged.
   */
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput) =
    OutputProcessingResult(when {
                             (runTask.type in setOf(NodeJsTask.TYPE,
                                                    NpmTask.TYPE,
                                                    BrowserTask.TYPE) && runTask.debug) -> observedOutput(previousOutput, runTask)
                             else -> previousOutput
                           })

  private suspend fun observedOutput(previousOutput: RunOutput, runTask: RunTask): RunOutput {
    // Holds the ports that already have a session, so a repeated announcement for the same port is
    // forwarded as plain output instead of starting a second session.
    val debugInProgress = mutableSetOf<Int>()
    // Shared between the child listener saga and the debug session.
    val childNodes = ConcurrentHashMap<Int, RunNodeEntity>()
    val mainProcessPid = previousOutput.execApiProcess.pid
    val host = Host.lookup(runTask.workingDir.hostId)
    val childInfos = ConcurrentHashMap<Int, NodeDebuggerChildProcess>()
    // tasks that can't be decoded as a browser task have no URL
    val browserUrl = runCatching { jsonIgnoreUnknownKeys.value.decodeFromJsonElement<BrowserTask>(runTask.task) }
      .fold({ it.url }, { null })
    return previousOutput.withStdoutLineProcessor(findPluginScope(JSWorkspacePlugin)) { line, channel ->
      if (!previousOutput.runNodeEntity.status.terminal) {
        val debugConnectionOptions = parseConnectionOptionsOrNull(line, mainProcessPid, host?.os?.isWindows == true)?.let { opts ->
          opts.copy(browserUrl = browserUrl)
        }
        // Lines that equal one of debugStrings after trimming are dropped from the output.
        if (line.trim() !in debugStrings) {
          if (debugConnectionOptions != null && debugInProgress.add(debugConnectionOptions.port)) {
            val scope = findPluginScope(JSWorkspacePlugin)
            // The listener saga starts first so that its job can be handed to createDebugSession.
            val childListeningJob = saga(scope) {
              childListener(mainProcessPid, debugConnectionOptions.port, host,
                            childNodes, previousOutput.runNodeEntity, runTask, childInfos)
            }

            createDebugSession(previousOutput,
                               debugConnectionOptions, childNodes, childListeningJob,
                               scope) {
              // This block destroys the main process and empties the port set, so a later
              // announcement on any port can start a fresh session.
              previousOutput.execApiProcess.destroy()
              debugInProgress.clear()
            }
          }
          else {
            channel.send(line.toBlobWithCorrectLineEnding())
          }
        }
      }
    }
  }

  /**
   * Converting to LF first keeps existing CRLF from doubling: "a\r\nb\n" becomes "a\nb\n", then
   * "a\r\nb\r\n".
   */
  internal fun String.toBlobWithCorrectLineEnding() =
    replace("\r\n", "\n").replace("\n", "\r\n").encodeToByteArray().let(::Blob)

  companion object : EntityType<NodeDebugSessionStarter>(NodeDebugSessionStarter::class, ::NodeDebugSessionStarter, RunTaskOutputProcessor)
}
