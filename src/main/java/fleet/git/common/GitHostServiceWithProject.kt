/*
 * Pairs a GitHostService with the project root id it serves.
 */
package fleet.git.common

import fleet.api.ProjectRootId

data class GitHostServiceWithProject(val service: GitHostService, val project: ProjectRootId)
