package app.norvinia.ps2.settings.cheats

/**
 * A whole `.pnach` container.
 *
 * Header lines are re-emitted verbatim. [codeCount] counts the code lines of [unlabeled] plus
 * those of every group.
 */
data class PnachFile(
    val header: List<String>,
    /** Code lines that appeared before any group. */
    val unlabeled: List<String>,
    val groups: List<PnachGroup>,
) {
    val codeCount: Int get() = unlabeled.count { Pnach.isCodeLine(it) } + groups.sumOf { it.codeCount }

    /**
     * Distinct because a name can head more than one group when its header reappears after another
     * group.
     */
    val names: List<String> get() = groups.map { it.name }.distinct()

    /**
     * Removes every group with that name.
     */
    fun without(name: String): PnachFile = copy(groups = groups.filter { it.name != name })

    /**
     * The container as written to disk. Each group starts with its `[Name]` header and is
     * preceded by a blank line unless it is the first thing written.
     */
    fun toText(): String = buildString {
        header.forEach { append(it).append('\n') }
        unlabeled.forEach { append(it).append('\n') }
        for (group in groups) {
            // This blank line lands at the end of the previous group, where parsing drops it
            // again, so a round trip adds no lines.
            if (isNotEmpty()) append('\n')
            append("[${group.name}]").append('\n')
            group.lines.forEach { append(it).append('\n') }
        }
    }
}
