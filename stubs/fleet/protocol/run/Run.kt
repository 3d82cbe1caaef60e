// Stands in for the host editor's API (fleet.protocol.run): a task to run.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.json.JsonElement

data class RunTask(
  val type: String,
  val title: String,
  val task: JsonElement,
  val workingDir: FileAddress,
  val environment: Map<String, String> = emptyMap(),
  val debugRun: Boolean = false,
  val projectRoot: FileAddress? = null,
)
