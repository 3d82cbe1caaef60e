// Stands in for the host editor's API (fleet.api): the paths, file system and processes of this machine.
package fleet.api

import java.io.File

enum class Os { Windows, Macos, Linux }

val Os.isWindows get() = this == Os.Windows
val Os.isMacos get() = this == Os.Macos

class ProtocolPath(private val path: String) {
  fun joinToString() = path

  companion object {
    fun of(path: String, os: Os) = ProtocolPath(if (os.isWindows) path.replace('/', '\\') else path)
  }
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

fun child(parent: FileAddress, vararg names: String) =
  parent.copy(path = ProtocolPath(File(parent.path.joinToString(), names.joinToString(File.separator)).path))

class FileSystem(hostId: String, val os: Os) {
  val userHome = FileAddress(hostId, ProtocolPath(System.getProperty("user.home")))

  fun createDirectoryAll(path: ProtocolPath) = runCatching { check(File(path.joinToString()).mkdirs()) }

  fun delete(path: ProtocolPath, recursively: Boolean) = runCatching {
    File(path.joinToString()).let { check(if (recursively) it.deleteRecursively() else it.delete()) }
  }
}

fun FileSystem.exists(path: ProtocolPath) = File(path.joinToString()).exists()

class RemoteProcess(val pid: Int, val name: String, val children: List<RemoteProcess>?)

class ExecApi {
  fun getProcessInfo(pid: Int): RemoteProcess? = ProcessHandle.of(pid.toLong()).map(::remote).orElse(null)

  private fun remote(handle: ProcessHandle): RemoteProcess =
    RemoteProcess(handle.pid().toInt(), handle.info().command().orElse(""), handle.children().map(::remote).toList())
}
