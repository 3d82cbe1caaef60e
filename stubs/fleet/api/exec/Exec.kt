// Stands in for the host editor's API (fleet.api.exec): runs a command on this machine and gives its output.
package fleet.api.exec

import fleet.api.ExecApi
import fleet.api.ProtocolPath
import fleet.rpc.client.RpcClientException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProcessOptions(private val builder: ProcessBuilder) {
  fun setWorkingDirectory(path: ProtocolPath) {
    builder.directory(File(path.joinToString()))
  }
}

class ProcessOutput(private val stdout: String) {
  fun stdoutString() = stdout
}

suspend fun ExecApi.processOutput(vararg command: String, configure: ProcessOptions.() -> Unit) = withContext(Dispatchers.IO) {
  val builder = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD)
  ProcessOptions(builder).configure()
  val process = try {
    builder.start()
  }
  catch (e: IOException) {
    throw RpcClientException("Cannot run ${command.first()}", e)
  }
  ProcessOutput(process.inputStream.bufferedReader().readText().also { process.waitFor() })
}
