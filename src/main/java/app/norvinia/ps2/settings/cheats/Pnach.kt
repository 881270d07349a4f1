package app.norvinia.ps2.settings.cheats

/**
 * Parser/serializer for PCSX2 `.pnach` cheat containers.
 *
 * A file is a header of metadata lines, an optional run of unlabeled patch lines, then any number
 * of `[Group Name]` sections holding `comment =` / `description =` text followed by the patch lines
 * that group owns. A group can carry several `patch=` lines.
 */
object Pnach {

    /** Every key that makes a line a cheat/patch rather than file metadata. */
    private val CODE_KEYS: Set<String> = setOf("patch", "dpatch", "gsaspectratio", "gsinterlacemode")

    /**
     * The trimmed line with any trailing `//` comment removed. Whole-line comments become empty.
     */
    fun clean(raw: String): String {
        val line = raw.trim()
        if (line.startsWith("//")) return ""
        // Cuts at the first `//` anywhere in the line, so everything after it is dropped,
        // including any part of a value.
        val comment = line.indexOf("//")
        return if (comment < 0) line else line.substring(0, comment)
    }

    /** Whether [raw] is a real code line — one of [CODE_KEYS] with a non-blank value. */
    fun isCodeLine(raw: String): Boolean {
        val line = clean(raw)
        val equals = line.indexOf('=')
        // Rejects lines with no `=` and lines starting with `=`, since neither has a key.
        if (equals <= 0) return false
        if (line.substring(0, equals).trim() !in CODE_KEYS) return false
        return line.substring(equals + 1).isNotBlank()
    }

    /** Trimmed value of the first non-empty `key=value` line ([key] matched case-sensitively). */
    internal fun value(lines: List<String>, key: String): String? = lines.firstNotNullOfOrNull { raw ->
        val line = clean(raw)
        val equals = line.indexOf('=')
        if (equals <= 0) return@firstNotNullOfOrNull null
        if (line.substring(0, equals).trim() != key) return@firstNotNullOfOrNull null
        // An empty value yields null, so the search continues to a later line with the same key.
        line.substring(equals + 1).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * The patch lines of [lines] as one comparable string — whitespace, case and comments ignored,
     * so two cheats with the same code compare equal however they were named.
     */
    internal fun codeKey(lines: List<String>): String =
        lines.filter { isCodeLine(it) }.joinToString("\n") { clean(it).replace("\\s+".toRegex(), "").uppercase() }

    fun parse(text: String): PnachFile {
        val header = mutableListOf<String>()
        val unlabeled = mutableListOf<String>()
        val groups = mutableListOf<PnachGroup>()
        var name: String? = null
        var body = mutableListOf<String>()

        // Strips a leading byte-order mark so the first line's key can still match.
        for (raw in text.removePrefix("\uFEFF").lines()) {
            // Only the right side is trimmed, so group body lines keep their indentation.
            val line = raw.trimEnd()
            val trimmed = clean(line).trim()
            when {
                trimmed.startsWith("[") -> {
                    // A line starting with `[` but not ending with `]` matches this branch and is
                    // dropped, never stored.
                    if (trimmed.length >= 2 && trimmed.endsWith("]")) {
                        val title = trimmed.substring(1, trimmed.length - 1)
                        // A repeated header of the current group just continues it.
                        if (title == name) continue
                        // Drop a group's trailing blank lines; interior ones stay.
                        name?.let { groups += PnachGroup(it, body.dropLastWhile { line -> line.isBlank() }) }
                        name = title
                        body = mutableListOf()
                    }
                }
                // Once a group is open, every line goes to it, blank and comment lines included.
                name != null -> body += line
                // Before the first group, only code lines count as unlabeled; everything else is
                // header.
                isCodeLine(line) -> unlabeled += line
                // Header metadata; blank lines are rebuilt by the serializer, so drop them here.
                line.isNotBlank() -> header += line
            }
        }
        // Stores the last group, since no later header closes it.
        name?.let { groups += PnachGroup(it, body.dropLastWhile { line -> line.isBlank() }) }
        return PnachFile(header, unlabeled, groups)
    }

    /** A cleaned-up group name, or [fallback] if nothing is left. */
    fun normalizeName(name: String, fallback: String): String = name
        .replace('[', '(')
        .replace(']', ')')
        // `//` opens a comment inside PNACH files, so runs of slashes collapse to one.
        .replace(Regex("/{2,}"), "/")
        .trim()
        .replace(Regex("\\s+"), " ")
        .ifEmpty { fallback }

    /**
     * Merge the codes of a file from another source into [base] (null = first contribution), drop
     * codes that are already present, and return the result with the names actually added — made
     * unique against [base]'s names.
     */
    fun merge(base: PnachFile?, incoming: PnachFile, unlabeledName: String): Pair<PnachFile, List<String>> {
        val taken = base?.names?.toMutableSet() ?: mutableSetOf()
        // One key per base group, so a cheat whose code lines already exist is not added again
        // under another name.
        val seen = base?.groups.orEmpty().map { codeKey(it.lines) }.toMutableSet()
        base?.let { if (it.unlabeled.isNotEmpty()) seen += codeKey(it.unlabeled) }
        val unlabeled = normalizeName(unlabeledName, "Cheat")
        val added = mutableListOf<PnachGroup>()

        fun include(name: String, lines: List<String>) {
            // Compares the whole set of code lines, so duplicates within [incoming] are skipped as
            // well.
            if (!seen.add(codeKey(lines))) return
            added += PnachGroup(mergeUnique(taken, name), lines)
        }

        if (incoming.unlabeled.isNotEmpty()) include(unlabeled, incoming.unlabeled)
        // Groups without code lines are skipped. A name that normalizes to nothing falls back to
        // the unlabeled name.
        incoming.groups.filter { it.codeCount > 0 }.forEach { include(normalizeName(it.name, unlabeled), it.lines) }

        val merged = PnachFile(
            header = base?.header ?: incoming.header,
            unlabeled = base?.unlabeled.orEmpty(),
            groups = base?.groups.orEmpty() + added,
        )
        return merged to added.map { it.name }
    }

    private fun mergeUnique(taken: MutableSet<String>, name: String): String {
        if (taken.add(name)) return name
        var i = 2
        // If "Inf HP" is taken, this tries "Inf HP (2)", then "(3)", and so on. The result is
        // claimed so later names in this merge avoid it.
        while (!taken.add("$name ($i)")) i++
        return "$name ($i)"
    }
}
