// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
