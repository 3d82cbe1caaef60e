// Stands in for the host editor's API (fleet.kernel.plugins): loaded plug-ins and their scopes.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.kernel.change
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

interface Plugin {
  val entityTypeProvider: EntityTypeProvider

  fun ChangeScope.load()
}

class PluginScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  fun changeAsync(body: ChangeScope.() -> Unit) = launch { change(body) }
}

private val scopes = ConcurrentHashMap<Plugin, PluginScope>()

/** Registers the plug-in's entity types and loads it, once. */
fun loadPlugin(plugin: Plugin): PluginScope = scopes.computeIfAbsent(plugin) {
  ChangeScope.register(plugin.entityTypeProvider.entityTypes)
  with(plugin) { ChangeScope.load() }
  PluginScope()
}

fun findPluginScope(plugin: Plugin): PluginScope = scopes.getValue(plugin)

fun onDispose(entity: Entity, scope: PluginScope, block: () -> Unit) = ChangeScope.onDelete(entity) { scope.launch { block() } }
