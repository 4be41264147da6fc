/*
 * Checks under Robolectric that the id tables hold the same values as the generated R ids, and
 * that each listed layout contains the view its id names.
 */
package app.ids

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.co.quarotia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdTablesTest {

    @Test
    fun idsMatchTheResourcesAndLayoutsHoldTheirViews() {
        // assertEquals compares the int values, so a table entry pointing at another resource of
        // the same kind fails here.
        assertEquals(R.drawable.amu_bubble_mask, BubbleIds.amu_bubble_mask)
        assertEquals(R.drawable.amu_bubble_shadow, BubbleIds.amu_bubble_shadow)
        assertEquals(R.layout.amu_info_window, LayoutIds.amu_info_window)
        assertEquals(R.layout.amu_text_bubble, LayoutIds.amu_text_bubble)
        assertEquals(R.layout.amu_webview, LayoutIds.amu_webview)
        assertEquals(R.style.amu_Bubble_TextAppearance_Dark, StyleIds.amu_Bubble_TextAppearance_Dark)
        assertEquals(R.style.amu_Bubble_TextAppearance_Light, StyleIds.amu_Bubble_TextAppearance_Light)
        assertEquals(R.style.amu_ClusterIcon_TextAppearance, StyleIds.amu_ClusterIcon_TextAppearance)
        assertEquals(R.id.amu_text, ViewIds.amu_text)
        assertEquals(R.id.webview, ViewIds.webview)
        assertEquals(R.id.window, ViewIds.window)

        // Inflating with no parent builds each layout from the test application's resources.
        // findViewById returns null when the id is not in that layout, which fails assertNotNull.
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        assertNotNull(inflater.inflate(LayoutIds.amu_info_window, null).findViewById(ViewIds.window))
        assertNotNull(inflater.inflate(LayoutIds.amu_text_bubble, null).findViewById<TextView>(ViewIds.amu_text))
        assertNotNull(inflater.inflate(LayoutIds.amu_webview, null).findViewById<WebView>(ViewIds.webview))
    }
}
