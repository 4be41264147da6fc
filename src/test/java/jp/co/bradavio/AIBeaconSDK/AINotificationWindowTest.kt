/*
 * Opens AINotificationWindow as an activity built from createIntent's extras and checks its
 * buttons. Views are found by fixed ids: the title at 1 and buttons from 3 upward. Type 1 shows
 * only a close button, while type 2 adds a detail button that opens the URL with ACTION_VIEW.
 * After either button, assertClosed moves the main looper clock forward two seconds, so any close
 * scheduled within that time has run before isFinishing is checked.
 */
package jp.co.bradavio.AIBeaconSDK

import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AINotificationWindowTest {
    private fun open(type: Int): AINotificationWindow {
        val data = Bundle().apply {
            putString("title", "Title")
            putString("message", "Message")
            putInt("type", type)
            putString("url", "https://example.com/news")
        }
        val intent = AINotificationWindow.createIntent(RuntimeEnvironment.getApplication(), data)
        return Robolectric.buildActivity(AINotificationWindow::class.java, intent).setup().get()
    }

    /**
     * The index counts from the first button's id of 3; an id with no view gives null, which is
     * how the tests show that a button is absent.
     */
    private fun AINotificationWindow.button(index: Int): Button? = findViewById(3 + index)

    private fun assertClosed(window: AINotificationWindow) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(window.isFinishing)
    }

    @Test
    fun closeButtonClosesTheWindow() {
        val window = open(1)
        assertEquals("Title", window.findViewById<TextView>(1)!!.text.toString())
        assertEquals("閉じる", window.button(0)!!.text.toString())
        // Type 1 has no second button.
        assertNull(window.button(1))
        window.button(0)!!.performClick()
        assertClosed(window)

        // An intent made without a data bundle still gives a window with a close button.
        val intent = AINotificationWindow.createIntent(RuntimeEnvironment.getApplication())
        val bare = Robolectric.buildActivity(AINotificationWindow::class.java, intent).setup().get()
        assertEquals("閉じる", bare.button(0)!!.text.toString())
    }

    @Test
    fun detailButtonOpensTheUrl() {
        val window = open(2)
        val detail = window.button(1)!!
        assertEquals("詳細", detail.text.toString())
        detail.performClick()
        // The shadow records the started intent instead of launching a browser.
        val started = shadowOf(window).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/news", started.dataString)
        assertClosed(window)
    }
}
