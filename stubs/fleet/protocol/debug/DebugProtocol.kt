// Stands in for the host editor's API (fleet.protocol.debug).
package fleet.protocol.debug

import fleet.util.UID

data class DebugSessionId(val id: UID)
