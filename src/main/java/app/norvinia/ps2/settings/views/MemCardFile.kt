/*
 * Pairs a File with name, size and last-modified text, and data class equality compares all four.
 */
package app.norvinia.ps2.settings.views

import java.io.File

data class MemCardFile(
    val file: File,
    val name: String,
    val size: String,
    val lastModified: String
)
