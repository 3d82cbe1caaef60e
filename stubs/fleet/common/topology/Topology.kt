// Stands in for the host editor's API (fleet.common.topology): every host is this machine.
package fleet.common.topology

import fleet.api.ExecApi
import fleet.api.FileSystem
import fleet.api.Os

class Host private constructor(hostId: String) {
  val os = System.getProperty("os.name").let {
    when {
      it.startsWith("Windows") -> Os.Windows
      it.startsWith("Mac") -> Os.Macos
      else -> Os.Linux
    }
  }
  val fs = FileSystem(hostId, os)
  val exec = ExecApi()

  companion object {
    fun lookup(hostId: String): Host? = Host(hostId)
  }
}
