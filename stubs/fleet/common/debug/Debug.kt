// Stands in for the host editor's API (fleet.common.debug): the debug session of a run node.
package fleet.common.debug

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.common.run.api.RunNodeEntity
import fleet.protocol.debug.DebugSessionId
import kotlinx.serialization.json.JsonElement

class DebugSessionEntity(
  override val eid: EID,
  val parent: RunNodeEntity,
  val debugSessionId: DebugSessionId,
  val parameters: JsonElement,
) : Entity {
  companion object {
    val parentAttr = Attribute(DebugSessionEntity::class) { it.parent }
  }
}
