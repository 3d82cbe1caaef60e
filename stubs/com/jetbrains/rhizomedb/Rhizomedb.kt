// Stands in for the host editor's API (com.jetbrains.rhizomedb): a plain in-memory entity store.
package com.jetbrains.rhizomedb

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

typealias EID = Int

interface Entity {
  val eid: EID
}

open class Mixin<E : Entity>

open class EntityType<E : Entity>(val kClass: KClass<E>, val make: (EID) -> E, vararg mixins: Mixin<*>)

class Attribute<E : Entity, V>(val kClass: KClass<E>, val read: (E) -> V)

/** The store: its entities, the children deleted with each one and the blocks run when one is deleted. */
object ChangeScope {
  private val lastEid = AtomicInteger()
  private val types = ConcurrentHashMap.newKeySet<EntityType<*>>()
  internal val all = ConcurrentHashMap<EID, Entity>()
  private val cascades = ConcurrentHashMap<EID, MutableList<Entity>>()
  private val disposers = ConcurrentHashMap<EID, MutableList<() -> Unit>>()

  fun register(entityTypes: List<EntityType<*>>) = types.addAll(entityTypes)

  fun <E : Entity> new(make: (EID) -> E): E = make(lastEid.incrementAndGet()).also { all[it.eid] = it }

  fun <E : Entity> new(type: EntityType<E>): E {
    check(type in types) { "${type.kClass.simpleName} is not a registered entity type" }
    return new(type.make)
  }

  fun cascade(parent: Entity, child: Entity) {
    cascades.getOrPut(parent.eid) { CopyOnWriteArrayList() } += child
  }

  fun onDelete(entity: Entity, block: () -> Unit) {
    disposers.getOrPut(entity.eid) { CopyOnWriteArrayList() } += block
  }

  fun delete(entity: Entity) {
    if (all.remove(entity.eid) == null) return
    disposers.remove(entity.eid)?.forEach { it() }
    cascades.remove(entity.eid)?.forEach(::delete)
  }
}

fun <E : Entity, V> entities(attr: Attribute<E, V>, value: V): List<E> =
  ChangeScope.all.values.filterIsInstance(attr.kClass.java).filter { attr.read(it) == value }
