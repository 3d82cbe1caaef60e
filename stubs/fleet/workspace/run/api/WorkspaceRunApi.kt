// Stands in for the host editor's API (fleet.workspace.run.api): runs a real process and passes its output on.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import fleet.api.FileAddress
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A run's process; a run without one ends when it is destroyed. */
class ExecApiProcess(private val process: Process?) {
  val pid = process?.pid()?.toInt()
  val termination = Job()

  init {
    process?.onExit()?.thenRun { termination.complete() }
  }

  fun destroy() {
    if (process == null) termination.complete()
    process?.descendants()?.forEach { it.destroy() }
    process?.destroy()
  }
}

data class RunOutput(val runNodeEntity: RunNodeEntity, val execApiProcess: ExecApiProcess, val output: ReceiveChannel<Blob>)

class OutputProcessingResult(val output: RunOutput)

interface RunTaskLauncher : Entity {
  suspend fun launch(runTask: RunTask): RunOutput

  companion object : Mixin<RunTaskLauncher>()
}

interface RunTaskOutputProcessor : Entity {
  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult

  companion object : Mixin<RunTaskOutputProcessor>()
}

/** Starts [program] in [workingDir] with [environment] added; its output is stdout and stderr together. */
suspend fun runProcess(
  taskName: String,
  program: String,
  args: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  scope: CoroutineScope,
): RunOutput {
  val process = withContext(Dispatchers.IO) {
    ProcessBuilder(listOf(program) + args).directory(File(workingDir.path.joinToString())).redirectErrorStream(true)
      .apply { environment().putAll(environment) }.start()
  }
  val output = Channel<Blob>(Channel.UNLIMITED)
  scope.launch(Dispatchers.IO) {
    // destroy() closes the stream: the output ends there
    runCatching {
      process.inputStream.reader().use { reader ->
        val buffer = CharArray(8192)
        while (true) {
          val read = reader.read(buffer).takeIf { it >= 0 } ?: break
          output.send(Blob(String(buffer, 0, read).encodeToByteArray()))
        }
      }
    }
  }.invokeOnCompletion { output.close(it) }
  return RunOutput(change { new { RunNodeEntity(it, taskName) } }, ExecApiProcess(process), output)
}

/** Hands [processLine] each line of the output with its own line ending; what it sends is the new output. */
fun RunOutput.withStdoutLineProcessor(scope: CoroutineScope, processLine: suspend (String, SendChannel<Blob>) -> Unit): RunOutput {
  val processed = Channel<Blob>(Channel.UNLIMITED)
  scope.launch {
    val pending = StringBuilder()
    for (blob in output) {
      pending.append(blob.bytes.decodeToString())
      while (true) {
        val end = pending.indexOf("\n").takeIf { it >= 0 } ?: break
        processLine(pending.substring(0, end + 1), processed)
        pending.delete(0, end + 1)
      }
    }
    if (pending.isNotEmpty()) processLine(pending.toString(), processed)
  }.invokeOnCompletion { processed.close(it) }
  return copy(output = processed)
}
