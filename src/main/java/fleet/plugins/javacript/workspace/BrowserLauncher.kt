/*
 * Launches a browser for a run task by decoding a BrowserTask from the task JSON and choosing an
 * executable. The executable is either a user-given path that exists on the host, or the first
 * known name for the requested browser kind that can be found on the system. The process is then
 * started in the JavaScript workspace plugin scope. A per-launch user data directory under the
 * user home's .fleet folder is removed on both failure returns and again when the browser process
 * terminates.
 */
package fleet.plugins.javacript.workspace

import com.jetbrains.rhizomedb.EntityType
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.exists
import fleet.api.isMacos
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.common.topology.Host
import fleet.javascript.protocol.BrowserTask
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.plugins.javascript.common.node.detectCommonSystemExecutable
import fleet.protocol.run.RunTask
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlin.random.Random
import kotlinx.serialization.json.decodeFromJsonElement

internal data class BrowserLauncher(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<BrowserLauncher>(BrowserLauncher::class, ::BrowserLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    // parse BrowserTask
    val browserTask: BrowserTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(runTask.task)
    val browserArgs: Array<String> = browserTask.commandLineOptions.toTypedArray()

    //get project directory
    val projectDir = runTask.projectDir ?: runTask.workingDir
    val host = Host.lookup(projectDir.hostId)

    //check if we have a manually set executable, else search / detect in common directories.
    val manuallySetExecutable = browserTask.browserExecutablePath?.let {
      host?.fs?.let { fileSystem ->
        val path = ProtocolPath.of(it, fileSystem.os)
        if (fileSystem.exists(path)) path else null
      }
    }

    // create a user data dir for the browser
    val userHome = host?.fs?.userHome ?: runTask.projectDir ?: runTask.workingDir
    /**
     * The random suffix gives each launch its own directory name, so cleanup after one launch
     * leaves other launches' profiles alone.
     */
    val debugUserDir = child(userHome,
                             ".fleet",
                             "chrome-${Random.nextInt()}")

    /**
     * Creation failure is swallowed by getOrNull, so the --user-data-dir flag below checks existence
     * again instead of assuming success.
     */
    if(host?.fs?.exists(debugUserDir.path) != true) host?.fs?.createDirectoryAll(debugUserDir.path)?.getOrNull()

    //options
    val (executable, options) = if (manuallySetExecutable != null) {
      // A manual executable gets only the user's arguments, the URL and the debug port, and blank
      // entries are dropped.
      val options = listOfNotNull(
        *browserArgs,
        browserTask.url,
        "--remote-debugging-port=0".takeIf { runTask.debug }
      ).filter { it.isNotBlank() }
      manuallySetExecutable to options
    } else {
      // The first table entry matching the browser kind wins, and an unsupported kind returns a
      // failure panel after removing the temporary directory.
      val browserExecutable = browserExecutables.firstOrNull {
        it.browserKind == browserTask.browserKind
      }
                              ?: return failedPanel(runTask, "Browser ${browserTask.browserKind.capitalize()} not supported.").also {
                                host?.fs?.delete(debugUserDir.path, recursively = true)
                              }
      val moreArgs = browserExecutable.defaultOptions.toTypedArray()
      val remoteDebugArg = "--remote-debugging-port=0".takeIf { runTask.debug }
      val loggingArg = "--enable-logging".takeIf { runTask.debug }
      // The directory is passed only in debug mode and only if it really exists, since creation
      // errors are ignored above.
      val userDataDirArg = "--user-data-dir=${debugUserDir.path.joinToString()}".takeIf { runTask.debug && host?.fs?.exists(debugUserDir.path) == true }
        val options = listOfNotNull(
          *browserArgs,
          browserTask.url,
          remoteDebugArg,
          loggingArg,
          userDataDirArg,
          *moreArgs
        ).filter { it.isNotBlank() }

        // An unknown host or any OS other than Windows or macOS uses the Linux name.
        val executableName = when (host?.os) {
          Os.Windows -> browserExecutable.executableName.windows
          Os.Macos -> browserExecutable.executableName.macos
          else -> browserExecutable.executableName.linux
        }
        val platformSpecificExtension = if (host?.os == Os.Windows) ".exe" else ""
        // With name "chrome" and suffix "canary", this yields "chrome Canary" on macOS,
        // "chrome-canary" on Linux and "chrome-canary.exe" on Windows, after the plain name.
        val possibleBrowserNames = listOf(executableName + platformSpecificExtension) + browserExecutable.executableName.nightlySuffixes.map {
          executableName + (if (host?.os?.isMacos == true) " ${it.capitalize()}" else "-$it") + platformSpecificExtension
        }

        // Names are tried in order, so a stable install is preferred over nightly variants.
        val detected = possibleBrowserNames.firstNotNullOfOrNull {
          host?.detectCommonSystemExecutable(it, runTask.environment, browserExecutable.dirOnWindows
          )
        }

        if (detected != null) {
          detected to options
        } else {
          return failedPanel(runTask,
                             "Browser executable not found." + "\r\nMake sure that ${browserTask.browserKind.capitalize()} is installed on your machine or specify another browser to run").also {
            host?.fs?.delete(debugUserDir.path, recursively = true)
          }
        }
      }

    /**
     * The process, the Windows watcher and the cleanup saga all run in this plugin scope.
     */
    val executionWorkspace = findPluginScope(JSWorkspacePlugin)
    val runOutput = runProcess(taskName = runTask.title,
                               program = executable.joinToString(),
                               args = options,
                               workingDir = runTask.workingDir,
                               environment = runTask.augmentEnv(),
                               scope = executionWorkspace)
    if (runTask.debug && host?.os == Os.Windows) {
      //on Windows, watch the browser processes and start the node debugger if it is not running yet
      watchProcessAndStartNodeDebugIfNotYet(executionWorkspace, runOutput, host, runTask, browserTask.url)
    }

    /**
     * Cleanup waits for process termination, and a failed delete is only logged as a warning
     * without affecting the returned output.
     */
    runOutput.execApiProcess.termination.invokeOnCompletion {
      executionWorkspace.saga {
        host?.fs?.delete(debugUserDir.path, recursively = true)?.onFailure {
          KLoggers.logger(BrowserTask::class).warn { "Cannot delete temporary Chrome directory at ${debugUserDir.path.joinToString()}" }
        }
      }
    }
    return runOutput
  }
}
