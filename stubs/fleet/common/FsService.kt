// Stand-in for the IDE platform's API, a host program no registry serves.
package fleet.common

import fleet.common.topology.Host

class FsService(val servingHost: Host)
