// Stands in for the host editor's API (fleet.util).
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  companion object {
    fun random() = UID(UUID.randomUUID().toString())
  }
}
