package fleet.plugins.javascript.common.node

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.isWindows
import fleet.common.topology.Host

/** The Node.js interpreter of a host. */
class NodeInterpreter

/**
 * Finds [name] on the PATH of [environment], else on this machine's PATH, then in the usual system
 * folders of the host's OS ([dirOnWindows] under the program folders on Windows).
 */
fun Host.detectCommonSystemExecutable(name: String, environment: Map<String, String>, dirOnWindows: String): ProtocolPath? {
  val separator = if (os.isWindows) "\\" else "/"
  val path = environment["PATH"] ?: System.getenv("PATH").orEmpty()
  val systemDirs = when (os) {
    Os.Windows -> listOf("ProgramFiles", "ProgramFiles(x86)", "LOCALAPPDATA").mapNotNull { System.getenv(it) }.map { "$it\\$dirOnWindows" }
    Os.Macos -> listOf("/Applications/$name.app/Contents/MacOS", "/usr/local/bin", "/opt/homebrew/bin")
    else -> listOf("/usr/bin", "/usr/local/bin", "/snap/bin")
  }
  return (path.split(if (os.isWindows) ';' else ':') + systemDirs)
    .filter { it.isNotBlank() }
    .map { ProtocolPath.of("$it$separator$name", os) }
    .firstOrNull { fs.exists(it) }
}
