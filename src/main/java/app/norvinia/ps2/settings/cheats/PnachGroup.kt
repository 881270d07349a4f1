package app.norvinia.ps2.settings.cheats

/**
 * One named cheat inside a managed `.pnach`: the `[Name]` header and the lines that followed it,
 * including its `comment=`/`description=` lines and its patch lines.
 *
 * [lines] can hold several `patch=` lines.
 */
data class PnachGroup(
    val name: String,
    val lines: List<String>,
) {
    /**
     * Only code lines count. Comment, description and blank lines do not.
     */
    val codeCount: Int get() = lines.count { Pnach.isCodeLine(it) }

    /** The cheat's own explanation, preferred from `description=`, else from `comment=`. */
    val description: String? get() = Pnach.value(lines, "description") ?: Pnach.value(lines, "comment")
}
