package app.norvinia.ps2.norvinia

/** Kind of a game's download: a disc image, or a PS2 save/game package (.psu). */
enum class ConsoleType { PS2, PS2_PSU }
