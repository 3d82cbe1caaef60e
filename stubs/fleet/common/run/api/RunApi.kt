// Stands in for the host editor's API (fleet.common.run.api): run nodes and what a run task says.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json

enum class RunStatus {
  Running, Finished, Failed;

  val terminal get() = this != Running
}

class RunNodeEntity(override val eid: EID, val name: String, @Volatile var parent: RunNodeEntity? = null) : Entity {
  @Volatile
  var status = RunStatus.Running

  companion object {
    val parentAttr = Attribute(RunNodeEntity::class) { it.parent }
  }
}

val RunTask.debug get() = debugRun
val RunTask.projectDir: FileAddress? get() = projectRoot
val jsonIgnoreUnknownKeys = lazy { Json { ignoreUnknownKeys = true } }
