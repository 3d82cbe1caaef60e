/*
 * Checks two rules without starting any process. The first is how parseConnectionOptionsOrNull
 * reads an inspector's announcement into NodeDebuggerOptions. The second is how
 * getOrCreateDebugSessionEntity shares out sessions by port between a run node and its child
 * nodes. The second test works in the in-memory entity store.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.entities
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.javascript.protocol.NodeDebuggerOptions
import fleet.kernel.change
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class RulesTest {
  @Test
  fun `parses the inspector's announcement`() {
    // Host, port and id are taken from the first line. The given pid and Windows flag pass through
    // unchanged, and text after the newline is ignored.
    assertEquals(NodeDebuggerOptions("127.0.0.1", 9229, "2e69-9b72", 7, false),
                 parseConnectionOptionsOrNull("Debugger listening on ws://127.0.0.1:9229/2e69-9b72\nmore", 7, false))
    assertEquals("[::1]", parseConnectionOptionsOrNull("Debugger listening on ws://[::1]:9230/9d68", null, false)?.host)
    // In the Windows form, a second port can follow the first, and the host stays 127.0.0.1.
    assertEquals("127.0.0.1", parseConnectionOptionsOrNull("ws://127.0.0.1:9229:63500/7df8", null, true)?.host)
    assertEquals("[::1]", parseConnectionOptionsOrNull("ws://[::1]:63500/7df8", null, true)?.host)
    assertNull(parseConnectionOptionsOrNull("Debugger listening on 127.0.0.1:9229/2e69", null, false))
    assertNull(parseConnectionOptionsOrNull("Debugger listening on ws://127.0.0.1:port/2e69", null, false))
  }

  @Test
  fun `a session is reused for its port and another port gets a child node`() = runBlocking {
    val node = change { new { RunNodeEntity(it, "run") } }
    val childNodes = mutableMapOf<Int, RunNodeEntity>()
    val options = NodeDebuggerOptions("127.0.0.1", 1, "a", null, false)
    val session = getOrCreateDebugSessionEntity(node, options, childNodes)
    // A second call for the same port gives back the same session entity.
    assertSame(session, getOrCreateDebugSessionEntity(node, options, childNodes))
    // A different port makes a child node, kept in childNodes under key 2, and that node holds the
    // new session as its only one.
    val childSession = getOrCreateDebugSessionEntity(node, options.copy(port = 2), childNodes)
    assertNotEquals(session, childSession)
    assertEquals(listOf(childNodes.getValue(2)), entities(RunNodeEntity.parentAttr, node))
    assertEquals(listOf(childSession), entities(DebugSessionEntity.parentAttr, childNodes.getValue(2)))
  }
}
