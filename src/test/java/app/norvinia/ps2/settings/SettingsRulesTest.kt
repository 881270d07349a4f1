package app.norvinia.ps2.settings

import androidx.test.core.app.ApplicationProvider
import app.norvinia.ps2.settings.cheats.Pnach
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the settings jobs rest on: the per-game settings store and the .pnach parser. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun profile(game: String) = SettingsSaves().apply { setGameFilename(ctx, game) }

    @Test fun perGameProfileFallsBackToDefaultAndSaveForAllGames() {
        // Nothing stored: the declared defaults stay.
        assertEquals(2, profile("a.iso").aspectRatio)
        SettingsSaves().apply { aspectRatio = 0; saveSettings(ctx) } // "default"
        SettingsSaves().apply { currentGameFilename = "a.iso"; aspectRatio = 3; saveSettings(ctx) }
        GamesSettingsStore.update(ctx) { it.addProperty("broken.iso", "{not json") }
        assertEquals(3, profile("a.iso").aspectRatio)
        assertEquals(0, profile("b.iso").aspectRatio)       // no entry of its own
        assertEquals(0, profile("broken.iso").aspectRatio)  // unreadable entry
        // A game's own entry never leaks into "default".
        assertEquals(0, profile("default").aspectRatio)

        assertTrue(SettingsSaves().saveForAllGames(ctx, "hideGamepad", false))
        assertFalse(profile("a.iso").hideGamepad)
        assertFalse(profile("default").hideGamepad)
        val root = GamesSettingsStore.read(ctx)
        assertEquals("{not json", root.get("broken.iso").asString) // left intact
        assertEquals(3, JsonParser.parseString(root.get("a.iso").asString).asJsonObject.get("aspectRatio").asInt)
        // Same value again: nothing to write.
        assertFalse(SettingsSaves().saveForAllGames(ctx, "hideGamepad", false))
    }

    @Test fun pnachParser() {
        val text = "\uFEFFgametitle=Game // title\n" +
            "patch=1,EE,00000001,word,00000001\n" +
            "// whole-line comment\n" +
            "patch=\n" +                              // no value: header, not code
            "[Inf HP]\n" +
            "comment=keeps you alive\n" +
            "patch=1,EE,00100000,word,00000001 // inline\n\n" +
            "[Broken\n" +                             // unclosed header: dropped
            "patch=1,EE,00100008,word,00000002\n" +
            "[Empty]\n" +
            "description=nothing here\n" +
            "[Inf HP]\n" +                            // reappears after another group: a second block
            "dpatch=1,EE,0010000C,word,00000003\n"
        val f = Pnach.parse(text)
        // Header lines (comments too) are kept verbatim for writing back.
        assertEquals(listOf("gametitle=Game // title", "// whole-line comment", "patch="), f.header)
        assertEquals(listOf("patch=1,EE,00000001,word,00000001"), f.unlabeled)
        assertEquals(listOf("Inf HP", "Empty"), f.names)
        val hp = f.groups[0]
        assertEquals(3, f.groups.size)
        assertEquals(2, hp.codeCount) // the line after the unclosed header stays in Inf HP
        assertEquals("keeps you alive", hp.description)
        assertEquals(0, f.groups[1].codeCount)
        assertEquals("nothing here", f.groups[1].description)
        assertEquals(4, f.codeCount)
        assertEquals(f, Pnach.parse(f.toText()))        // round trip
        assertEquals(listOf("Empty"), f.without("Inf HP").names)

        // Merging: known codes are skipped, new names made unique, empty groups ignored.
        val (merged, added) = Pnach.merge(f, Pnach.parse(
            "[Inf HP]\npatch=1,EE,00200000,word,1\n[Copy]\n" + hp.lines.joinToString("\n") + "\n[None]\ncomment=x\n"), "Cheat")
        assertEquals(listOf("Inf HP (2)"), added)
        assertEquals(listOf("Inf HP", "Empty", "Inf HP (2)"), merged.names)
        assertEquals("a/b (c)", Pnach.normalizeName("  a//b  [c] ", "Cheat"))
    }
}
