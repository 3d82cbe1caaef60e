// Stands in for the host editor's API (fleet.rpc.client).
package fleet.rpc.client

class RpcClientException(message: String, cause: Throwable) : Exception(message, cause)
