package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.entities
import fleet.api.ProtocolPath
import fleet.api.RemoteProcess
import fleet.api.exec.processOutput
import fleet.api.isWindows
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.topology.Host
import fleet.javascript.protocol.NodeDebuggerChildProcess
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.javascript.protocol.NodeJsTask
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.sharedCascadeDelete
import fleet.kernel.withEntities
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.plugins.javascript.common.node.NodeInterpreter
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.run.RunTask
import fleet.rpc.client.RpcClientException
import fleet.util.UID
import fleet.util.logging.logger
import fleet.workspace.run.api.RunOutput
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

val debugStrings by lazy { createDebugStrings() }

/**
 * Parses debugger options from the initial input.
 * @param initialInput the initial input to parse.
 * @param pid the process ID, if available.
 * @param windows true if the host is Windows, false otherwise.
 */
internal fun parseConnectionOptionsOrNull(initialInput: String, pid: Int?, windows: Boolean): NodeDebuggerOptions? {
  // Only the first line is parsed; anything the process prints after it is ignored.
  val initialLineToParse = if (!initialInput.contains("\n")) {
    initialInput
  } else {
    initialInput.substring(0, initialInput.indexOf("\n")).trim()
  }

  val wsIdx = initialLineToParse.indexOf("ws://")
  if (wsIdx < 0) {
    return null
  }
  // The input line is something like this:
  // Debugger listening on ws://127.0.0.1:0/2e695450-9b72-4ee4-9848-87470290318d
  // Debugger listening on ws://[::1]:0/9d685a28-b533-4baa-ad71-f4516f24e42e
  val line = initialLineToParse.substring(wsIdx).trimEnd()
  val indexOfLastPossibleComma = line.indexOf(',').takeIf { it >= 0 } ?: (line.length - 1)
  val colonIndex = line.lastIndexOf(":", indexOfLastPossibleComma).takeIf { it != -1 } ?: return null
  val slashIndex = line.indexOf('/', colonIndex).takeIf { it != -1 } ?: return null
  val port = line.substring(colonIndex + 1, slashIndex).trim().toIntOrNull()
  if (port == null) {
    logger<NodeJsTask>().warn { "Failed to parse port number from line: $initialLineToParse" }
    return null
  }

  // The host is everything between the scheme and the port colon, so a bracketed IPv6 host keeps
  // its brackets.
  var host = line.substring("ws://".length, colonIndex)
  if (windows) {
    // lets support IPv6 which means that the host could contain at least two ':' chars
    // where the last one is for port number
    // Another sample is <host>":63500/7df89703-bec6-4c31-8fb9-f04c9ef303c4
    var index = host.lastIndexOf(':')
    // Capped at 10 passes so a host made mostly of colons cannot keep the loop going. A colon that
    // ends a "::" pair is kept with its pair and the search moves left past it. Any other colon cuts
    // the host at that point, and a colon at position 0 is never cut.
    var attempt = 0
    while (index > 0 && attempt < 10) {
      // lets check if it is also from the last possible port part '::3000' that are used to support IPv6 only
      val doubleColonIndex = host.indexOf("::", index - 1)
      if (index != doubleColonIndex + 1) {
        // we found it! it is ':port' in the end of the string
        host = host.substring(0, index)
        index = host.lastIndexOf(':')
      } else {
        index = host.lastIndexOf(':', doubleColonIndex - 1)
      }
      attempt += 1
    }
  }
  // The inspector id is everything after the first slash that follows the port.
  val inspectorUUID = line.substring(slashIndex + 1).trim()
  return NodeDebuggerOptions(host, port, inspectorUUID, pid, windows)
}

/**
 * Any decoding failure yields null, so parameters stored in the other shape are simply skipped.
 */
private inline fun <reified T> tryDecode(element: JsonElement): T? {
  return try {
    @Suppress("EXPERIMENTAL_API_USAGE")
    Json.decodeFromJsonElement<T>(element)
  }
  catch (_: Throwable) {
    // ignore
    null
  }
}

suspend fun getOrCreateDebugSessionEntity(
  node: RunNodeEntity,
  debuggerAddress: NodeDebuggerOptions,
  childNodes: MutableMap<Int, RunNodeEntity>,
): DebugSessionEntity {
  val newSessionId = DebugSessionId(UID.random())

  return when (val sessionEntity = entities(DebugSessionEntity.parentAttr, node).firstOrNull()) {
    null -> change {
      shared {
        createDebugSessionEntity(
          node = node,
          debuggerOptions = debuggerAddress,
          debugSessionId = newSessionId,
        )
      }
    }
    else -> {
      val debugSessionId = sessionEntity.debugSessionId
      if (debugSessionId == newSessionId) {
        sessionEntity
      } else {
        val debuggerOptions = tryDecode<NodeDebuggerOptions>(sessionEntity.parameters)
        val debuggerChildProcess = tryDecode<NodeDebuggerChildProcess>(sessionEntity.parameters)
        // An existing session is reused when its stored parameters, in either shape, carry the
        // same port. Any other port gets its own child node and session.
        val port = when {
          debuggerOptions?.let { it.port == debuggerAddress.port } == true -> debuggerOptions.port
          debuggerChildProcess?.let { it.port == debuggerAddress.port } == true -> debuggerChildProcess.port
          else -> null
        }
        if (port != null) {
          sessionEntity
        } else {
          val childNode = childNodes[debuggerAddress.port] ?: change {
            val newNode = shared {
              createDebugChildNode(node, debuggerAddress)
            }
            // The new child node is registered for cascade deletion with the session's parent.
            sharedCascadeDelete(sessionEntity.parent, newNode)
            newNode
          }
          // Keeps the first node recorded for a port.
          childNodes.putIfAbsent(debuggerAddress.port, childNode)
          change {
            shared {
              createDebugSessionForNode(
                node = childNode,
                debuggerOptions = debuggerAddress,
                debugSessionId = newSessionId,
              )
            }
          }
        }
      }
    }
  }
}


/**
 * Gets or creates the debug session for the run output.
 * @param previousOutput the run output to use for the debug session.
 * @param debuggerOptions the debugger address to connect to.
 */
internal suspend fun createDebugSession(
  previousOutput: RunOutput,
  debuggerOptions: NodeDebuggerOptions,
  childNodes: MutableMap<Int, RunNodeEntity>,
  childListenerJob: Job,
  pluginScope: PluginScope,
  onDispose: suspend () -> Unit,
) {
  val runNodeEntity = previousOutput.runNodeEntity
  val debugSessionEntity = getOrCreateDebugSessionEntity(runNodeEntity, debuggerOptions, childNodes)
  // we do handle only parent nodes
  val shouldDispose = runNodeEntity == debugSessionEntity.parent
  if (shouldDispose) {
    onDispose(debugSessionEntity, pluginScope) {
      // The listener is cancelled before child nodes are cleared, so it cannot add new ones while
      // they are removed.
      childListenerJob.cancel()
      pluginScope.changeAsync {
        clearChildNodes(childNodes)
      }
      pluginScope.launch {
        onDispose()
      }
    }
  }
}


private suspend fun handleChildProcesses(process: RemoteProcess, host: Host?, runTask: RunTask, mainTaskDebugChildProcessInfo: MutableMap<Int, NodeDebuggerChildProcess>, debuggerPort: Int?) {
  if (host == null) {
    return
  }

  coroutineScope {
    process.children?.forEach { childProcess ->
      if (childProcess.name.contains("node", ignoreCase = true)) {
        // Only children whose name contains "node" are probed. The main debugger port is excluded
        // so the main session is not attached again as a child.
        val ports = getNodeProcessPorts(host, childProcess.pid, runTask.workingDir.path)
          .mapNotNull { port ->
            if (debuggerPort == null || port != debuggerPort) {
              port
            }
            else null
          }
        ports.forEach { port ->
          mainTaskDebugChildProcessInfo[port] = NodeDebuggerChildProcess(port, childProcess.pid)
        }
      }
    }
  }
}

private suspend fun attachChildren(
  mainTaskDebugChildProcessInfo: MutableMap<Int, NodeDebuggerChildProcess>,
  mainTaskRunNodeEntity: RunNodeEntity,
  runTask: RunTask,
  debugChildNodes: MutableMap<Int, RunNodeEntity>,
) {
  // A node is created only for ports that do not have one yet.
  mainTaskDebugChildProcessInfo.values.forEach { childProcessInfo ->
    if (!debugChildNodes.containsKey(childProcessInfo.port)) {
      // lets create a separate node in the tree and create the debug session
      val childNode = change {
        val child = shared {
          createAttachedChildNode(
            runTask = runTask,
            debugChildProcess = childProcessInfo,
          )
        }
        sharedCascadeDelete(mainTaskRunNodeEntity, child)
        child
      }
      debugChildNodes[childProcessInfo.port] = childNode
      change {
        shared {
          linkChildNode(
            mainTaskRunNodeEntity = mainTaskRunNodeEntity,
            childNode = childNode,
            childProcessInfo = childProcessInfo,
            debugChildNodes = debugChildNodes,
          )
        }
      }
    }
  }
  // Cleared after every pass, so each poll starts from freshly collected ports.
  mainTaskDebugChildProcessInfo.clear()
}

suspend fun childListener(
  mainProcessPid: Int?,
  mainProcessPort: Int?,
  host: Host?,
  childNodes: MutableMap<Int, RunNodeEntity>,
  mainTaskRunNodeEntity: RunNodeEntity,
  runTask: RunTask,
  childInfos: MutableMap<Int, NodeDebuggerChildProcess>,
) {
  // polls the main process for node child processes until the run node becomes terminal
  withEntities(mainTaskRunNodeEntity) {
    while (true) {
      if (mainTaskRunNodeEntity.status.terminal) {
        break
      }
      // Until the main debugger port is known, the loop only waits and does not probe child
      // processes.
      if (mainProcessPort == null) {
        delay(500)
        continue
      }

      var process: RemoteProcess? = null
      if (mainProcessPid != null) {
        try {
          process = host?.exec?.getProcessInfo(mainProcessPid)
        }
        catch (ce: RpcClientException) {
          logger<NodeCommandLauncher>().warn(ce, "Cannot get process info for the parent process")
        }
        if (process != null) {
          handleChildProcesses(process, host, runTask, childInfos, mainProcessPort)
        }
      }
      delay(2_000)
      // Runs even when this round found nothing, using whatever ports earlier rounds collected.
      attachChildren(childInfos, mainTaskRunNodeEntity, runTask, childNodes)
    }
  }
}

suspend fun getNodeProcessPorts(host: Host, pid: Int, workingDir: ProtocolPath): Set<Int> {
  val execStdoutLines = try {
    if (host.os.isWindows) {
      // netstat lists every process, so the pid filter below is what narrows the output to this
      // process.
      host.exec.processOutput("netstat", "-ano", "-p", "TCP") {
        setWorkingDirectory(workingDir)
      }
    }
    else {
      host.exec.processOutput("lsof", "-P", "-p", pid.toString(), "-iTCP", "-sTCP:LISTEN") {
        setWorkingDirectory(workingDir)
      }
    }
  }
  catch (ce: RpcClientException) {
    // A failed probe reports no ports rather than failing the caller.
    logger<NodeInterpreter>().warn(ce, "Cannot detect child process port")
    return emptySet()
  }
  return execStdoutLines
    .stdoutString()
    .splitToSequence("\n")
    .map { it.trim() }
    .filter {
      // the pid is a column in the middle of the line
      it.contains(" $pid ") ||
      // or the last column of the line
      it.endsWith(" $pid")
    }
    .mapNotNull { res ->
      val colonPos = res.indexOf(':').takeIf { it >= 0 } ?: return@mapNotNull null
      val spacePos = if (colonPos > 0) res.indexOf(' ', colonPos).takeIf { it > 0 } else null
      if (spacePos != null) {
        res.substring(colonPos + 1, spacePos).toIntOrNull()
      }
      else {
        res.substring(colonPos + 1).toIntOrNull()
      }
    }
    .toSet()
}

fun watchProcessAndStartNodeDebugIfNotYet(
  pluginScope: PluginScope,
  proc: RunOutput,
  host: Host,
  runTask: RunTask,
  urlInBrowser: String? = null,
) {
  pluginScope.saga {
    // Up to 100 rounds at least 500 ms apart. The loop stops as soon as a session exists for the
    // run node, or after starting debug once any listening port is found.
    repeat(100) {
      val pid = proc.execApiProcess.pid
      val ports = when {
        pid != null -> getNodeProcessPorts(host, pid, runTask.workingDir.path)
        else -> emptySet()
      }
      val sessionEntity = entities(DebugSessionEntity.parentAttr, proc.runNodeEntity).firstOrNull()
      when {
        // An existing session is checked before the ports, so debug is never started twice for the
        // same run node.
        sessionEntity != null -> return@saga
        ports.isNotEmpty() -> {
          change {
            startNodeDebug(proc, ports, urlInBrowser)
          }
          return@saga
        }
        else -> delay(500)
      }
    }
  }
}
