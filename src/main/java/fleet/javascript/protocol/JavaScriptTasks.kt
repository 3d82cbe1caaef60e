package fleet.javascript.protocol

import kotlinx.serialization.Serializable

/** Opens [url] in a browser, found by [browserKind] unless [browserExecutablePath] names one. */
@Serializable
data class BrowserTask(
  val url: String,
  val browserKind: String = "chrome",
  val browserExecutablePath: String? = null,
  val commandLineOptions: List<String> = emptyList(),
) {
  companion object {
    const val TYPE = "browser"
  }
}

/** Runs a Node.js [file] with its [arguments]. */
@Serializable
data class NodeJsTask(val file: String, val arguments: List<String> = emptyList()) {
  companion object {
    const val TYPE = "nodejs"
  }
}

/** Runs the npm [script] of the package.json in the working directory. */
@Serializable
data class NpmTask(val script: String, val arguments: List<String> = emptyList()) {
  companion object {
    const val TYPE = "npm"
  }
}

/** Attaches to a Node.js process whose inspector listens on [host] and [port]. */
@Serializable
data class NodeAttachTask(val host: String, val port: Int) {
  companion object {
    const val TYPE = "nodejs-attach"
  }
}

/** Where the debugger connects: the inspector's host, port and id, with the page a browser run opened. */
@Serializable
data class NodeDebuggerOptions(
  val host: String,
  val port: Int,
  val inspectorUUID: String,
  val pid: Int?,
  val windows: Boolean,
  val browserUrl: String? = null,
)

/** A node child process that the child listener found listening on [port]. */
@Serializable
data class NodeDebuggerChildProcess(val port: Int, val pid: Int)
