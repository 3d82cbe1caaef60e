// Stands in for the host editor's API (fleet.kernel): changes to the in-memory store, and sagas.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun <T> change(body: suspend ChangeScope.() -> T): T = ChangeScope.body()

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

fun ChangeScope.sharedCascadeDelete(parent: Entity, child: Entity) = cascade(parent, child)

/**
 * Entities are ignored, so unlike Fleet, deleting one does not cancel the body.
 */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend () -> T): T = body()

fun CoroutineScope.saga(body: suspend CoroutineScope.() -> Unit): Job = launch(block = body)

@JvmName("sagaIn")
fun saga(scope: CoroutineScope, body: suspend CoroutineScope.() -> Unit): Job = scope.saga(body)
