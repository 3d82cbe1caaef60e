// Stands in for the host editor's API (fleet.rpc.core).
package fleet.rpc.core

class Blob(val bytes: ByteArray)
