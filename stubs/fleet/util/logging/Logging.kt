// Stands in for the host editor's API (fleet.util.logging): warnings go to stderr.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  fun warn(message: () -> Any?) = System.err.println("WARN $name: ${message()}")

  fun warn(t: Throwable, message: String) = System.err.println("WARN $name: $message: $t")
}

object KLoggers {
  fun logger(kClass: KClass<*>) = KLogger(kClass.java.name)
}

inline fun <reified T> logger() = KLoggers.logger(T::class)
