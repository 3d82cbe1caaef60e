/*
 * Lists five entity types, four launchers plus the debug session starter, for the entity database
 * to register.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object NodeLauncherEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      NodeAttachLauncher,
      NodeCommandLauncher,
      BrowserLauncher,
      NpmCommandLauncher,
      NodeDebugSessionStarter)
}
