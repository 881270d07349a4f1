/*
 * Checks under Robolectric that resource ids resolve to real resources: a string's text, a layout
 * that inflates with a FrameLayout under fl_board, and one string id that is the same number in
 * both R classes.
 */
package app.norvinia.ps2

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources that aapt builds answer to the ids that R.java pins. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pinnedIdsResolveToTheAppsResources() {
        assertEquals("Account deleted", context.getString(R.string.account_deleted))
        val root = LayoutInflater.from(context).inflate(R.layout.activity_emulation, null)
        assertTrue(root.findViewById<android.view.View>(R.id.fl_board) is FrameLayout)
        // The two R classes sit in different packages, so equal ids mean that code using either
        // one reads the same string.
        assertEquals(app.norvinia.cleanpad.R.string.account_deleted, R.string.account_deleted)
    }
}
