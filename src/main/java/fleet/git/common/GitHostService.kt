/*
 * RPC service entity for the git host API, identified by the protocol interface's name.
 */
package fleet.git.common

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.HostServiceEntity
import fleet.git.protocol.GitHostApi
import fleet.rpc.Rpc

@Ident("fleet.git.protocol.GitHostApi")
@Rpc
interface GitHostService : HostServiceEntity<GitHostApi>, GitHostApi
