/*
 * Runs tasks end to end through the example host's run, which loads the plug-in, and checks its
 * printed report and the run nodes. Each test writes its scripts into a temporary folder that is
 * also the task's working directory. finish blocks until the run has ended, within 30 seconds, and
 * returns the whole text. start returns at once with a buffer that keeps filling. eventually polls
 * every 50 ms and fails after 20 seconds. Most tests start a real node from the PATH, and the
 * browser test runs a /bin/sh script.
 */
package fleet.plugins.javacript.workspace

import example.HostRun
import example.childNodes
import example.run
import example.sessions
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.RunStatus
import fleet.common.topology.Host
import fleet.javascript.protocol.BrowserTask
import fleet.javascript.protocol.NodeAttachTask
import fleet.javascript.protocol.NodeJsTask
import fleet.javascript.protocol.NpmTask
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class JobsTest {
  private val dir = Files.createTempDirectory("jobs").toFile()

  /**
   * The fake browser script has to be executable for the launcher to start it directly.
   */
  private fun file(name: String, text: String) = File(dir, name).apply { writeText(text); setExecutable(true) }

  /**
   * The title is the type, so printed names read as "npm" or "nodejs", and the npm test matches
   * "[debug session] npm: ".
   */
  private fun task(type: String, json: String, debug: Boolean = false, env: Map<String, String> = emptyMap()) =
    RunTask(type, type, Json.parseToJsonElement(json), FileAddress("local", ProtocolPath(dir.path)), env, debug)

  /**
   * A StringBuffer is used because its appends are synchronized, and the report can come from the
   * output coroutine and from the watcher.
   */
  private suspend fun start(task: RunTask): Pair<HostRun, StringBuffer> = StringBuffer().let { run(task, it::append) to it }

  private fun finish(task: RunTask): Pair<HostRun, String> = runBlocking {
    start(task).also { withTimeout(30_000) { it.first.ended.join() } }.let { it.first to it.second.toString() }
  }

  private suspend fun eventually(check: () -> Boolean) = withTimeout(20_000) { while (!check()) delay(50) }

  // one child announces its inspector, the silent one is found by the child listener's lsof probe
  private val childScript = """console.log("main");
    const child = stdio => new Promise(exit => require("child_process")
      .spawn(process.execPath, ["-e", "console.log('child'); setTimeout(() => {}, 6000)"], { stdio }).on("exit", exit));
    Promise.all([child("inherit"), child("ignore")]);"""

  @Test
  fun `runs a Node file`() {
    file("hello.js", "console.log('hello', process.argv.slice(2).join())")
    val (run, text) = finish(task(NodeJsTask.TYPE, """{"file": "hello.js", "arguments": ["a", "b"]}"""))
    assertContains(text, "hello a,b\n")
    assertEquals(RunStatus.Finished, run.node.status)
  }

  @Test
  fun `debugs a Node file and its child process`() {
    file("main.js", childScript)
    val (_, text) = finish(task(NodeJsTask.TYPE, """{"file": "main.js"}""", debug = true))
    // The text is passed along in the message so that a failure shows the whole output.
    assertTrue("main\r\n" in text && "child\r\n" in text, text)
    // The inspector's announcement and its help line must not reach the printed output.
    assertFalse("Debugger listening" in text || "For help" in text, text)
    // childScript starts two children, so two child nodes are reported.
    assertEquals(2, Regex("\\[child node]").findAll(text).count(), text)
    // There are three sessions with a port: one for the main process and one for each child.
    assertEquals(3, Regex("\\[debug session].*\"port\"").findAll(text).count(), text)
  }

  @Test
  fun `debugs an npm script`() {
    file("hello.js", "console.log('hello', process.argv[2])")
    file("package.json", """{"name": "jobs", "scripts": {"start": "node hello.js npm"}}""")
    val (_, text) = finish(task(NpmTask.TYPE, """{"script": "start"}""", debug = true))
    assertContains(text, "hello npm\r\n")
    assertContains(text, "[debug session] npm: ")
  }

  @Test
  fun `opens a page in a browser by path or by kind`() {
    // The script prints a DevTools announcement on stderr, as a Chromium browser does, then echoes
    // its arguments so that the test can see its command line.
    val browser = """#!/bin/sh
      echo "DevTools listening on ws://127.0.0.1:9222/devtools/browser/b1" >&2
      echo "$@""""
    val path = file("my-browser", browser).path
    val (_, byPath) = finish(task(BrowserTask.TYPE, """{"url": "http://localhost/page", "browserExecutablePath": "$path"}""", debug = true))
    // The page URL comes before the debug flag, and the port 0 flag is present.
    assertContains(byPath, "http://localhost/page --remote-debugging-port=0")
    // The id is the whole path after the port, devtools/browser/b1, and it is followed by the pid
    // field.
    assertContains(byPath, "\"inspectorUUID\":\"devtools/browser/b1\",\"pid\"")
    assertContains(byPath, "\"browserUrl\":\"http://localhost/page\"")

    File(dir, "bin").mkdir()
    file("bin/chromium", browser)
    // PATH holds only dir/bin, so the browser is looked up by kind and the script named chromium
    // is found there.
    val (_, byKind) = finish(task(BrowserTask.TYPE, """{"url": "http://localhost/page", "browserKind": "chromium"}""", true, mapOf("PATH" to "$dir/bin")))
    // The profile folder is read from the echoed --user-data-dir argument. After the run, that
    // folder has to disappear.
    val profile = File(Regex("--user-data-dir=(\\S+)").find(byKind)!!.groupValues[1])
    runBlocking { eventually { !profile.exists() } }
  }

  @Test
  fun `a missing browser or inspector ends in the failed panel`() {
    // The three failure cases are an unknown browser kind, an Edge that is not on a PATH holding
    // only the test folder, and port 1, where no inspector answers.
    for ((task, message) in listOf(
      task(BrowserTask.TYPE, """{"url": "http://localhost", "browserKind": "lynx"}""") to "Browser Lynx not supported.",
      task(BrowserTask.TYPE, """{"url": "http://localhost", "browserKind": "edge"}""", env = mapOf("PATH" to dir.path)) to "Make sure that Edge is installed",
      task(NodeAttachTask.TYPE, """{"host": "127.0.0.1", "port": 1}""") to "No Node.js inspector answers on 127.0.0.1:1.")) {
      val (run, text) = finish(task)
      assertContains(text, message)
      assertEquals(RunStatus.Failed, run.node.status)
    }
  }

  @Test
  fun `attaches to a running inspector`() = runBlocking {
    val node = ProcessBuilder("node", "--inspect=0", "-e", "setTimeout(() => {}, 20000)").start()
    try {
      val (port, id) = Regex(":(\\d+)/(\\S+)").find(node.errorStream.bufferedReader().readLine())!!.destructured
      assertEquals(setOf(port.toInt()), getNodeProcessPorts(Host.lookup("local")!!, node.pid().toInt(), ProtocolPath(dir.path)))
      val (run, text) = start(task(NodeAttachTask.TYPE, """{"host": "127.0.0.1", "port": $port}"""))
      eventually { "\"inspectorUUID\":\"$id\"" in text }
      // The run has a session here, so stop deletes it rather than destroying a process. The node
      // process must survive that, since an attach run does not own it.
      run.stop()
      withTimeout(10_000) { run.ended.join() }
      assertTrue(node.isAlive)
    }
    finally {
      node.destroy()
    }
  }

  @Test
  fun `stopping a debug run destroys its process and child nodes`() = runBlocking {
    file("main.js", childScript.replace("6000", "60000"))
    val (run, _) = start(task(NodeJsTask.TYPE, """{"file": "main.js"}""", debug = true))
    eventually { run.node.childNodes().isNotEmpty() }
    // The pid is taken before stopping, while the process still exists.
    val process = ProcessHandle.of(run.output.execApiProcess.pid!!.toLong()).get()
    // In a debug run, stop deletes the sessions instead of destroying the process directly, yet
    // the test expects the process to die.
    run.stop()
    withTimeout(10_000) { run.ended.join() }
    assertFalse(process.isAlive)
    // The child nodes are expected to go once the run has ended, not at once.
    eventually { run.node.childNodes().isEmpty() }
  }

  @Test
  fun `watches a process for its inspector and starts its session`() = runBlocking {
    file("wait.js", "setTimeout(() => {}, 60000)")
    // This is not a debug run. NODE_OPTIONS opens the inspector by hand, so the session can only
    // come from the watcher called below.
    val task = task(NodeJsTask.TYPE, """{"file": "wait.js"}""", env = mapOf("NODE_OPTIONS" to "--inspect=0"))
    val (run, _) = start(task)
    watchProcessAndStartNodeDebugIfNotYet(findPluginScope(JSWorkspacePlugin), run.output, Host.lookup("local")!!, task, "http://localhost/page")
    eventually { run.node.sessions().isNotEmpty() }
    run.stop()
    withTimeout(10_000) { run.ended.join() }
  }
}
