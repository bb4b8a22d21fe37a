/*
 * Wraps the version requirements of a metadata requirement table for lookup by index. Every table
 * with no requirements maps to one shared empty instance.
 */
package descriptor.flags

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.VersionRequirement as Requirement
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.VersionRequirementTable as RequirementTable

class RequirementList private constructor(
    private val requirements: List<Requirement>,
) {
    fun getRequirement(index: Int): Requirement? {
        // An index outside the list returns null rather than throwing.
        return requirements.getOrNull(index)
    }

    companion object {
        private val EMPTY = RequirementList(emptyList())

        fun empty(): RequirementList = EMPTY

        fun fromTable(table: RequirementTable): RequirementList {
            return if (table.requirementCount == 0) {
                empty()
            } else {
                val requirements = table.requirementList
                RequirementList(requirements)
            }
        }
    }
}
