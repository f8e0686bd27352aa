/*
 * Tests the kids-lock dialog shown over the game's activity. Each test starts the app, builds the
 * game activity, shows a fresh lock and counts how often its success and cancel callbacks run. A
 * digit is entered by clicking the keypad view for it, and the main looper is then moved on by a
 * second so that the dialog's delayed handling of the answer runs. The right answer is read back
 * from the two operand views, so the tests hold whatever question the lock draws.
 */
package kr.co.sysavan.kidslock

import android.os.Looper
import android.widget.TextView
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class KidsLockTest {
    private var successes = 0
    private var cancels = 0
    private lateinit var lock: KidsLock

    @Before
    fun showLock() {
        startApplication()
        // The click sound: Robolectric plays no media without being told what it holds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // setup runs create, start and resume, so the dialog gets a resumed activity to show over.
        val host = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        lock = KidsLock(host, onSuccess = { successes++ }, onCancel = { cancels++ })
        lock.show()
        // Runs the work that show posted, so the operand views are filled before a test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = lock.findViewById<TextView>(id)!!.text.toString()

    /**
     * Takes only 0 to 9, the indexes of ids. It also checks that the result view shows the pressed
     * digit at once, before the looper has moved on.
     */
    private fun press(digit: Int) {
        val ids = listOf(R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9)
        lock.findViewById<TextView>(ids[digit])!!.performClick()
        assertEquals(digit.toString(), text(R.id.result))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * For example, operands "3" and "4" give 7, which press enters as a single key.
     */
    private fun answer() = text(R.id.operand_left).toInt() + text(R.id.operand_right).toInt()

    @Test
    fun rightAnswerDismissesAndSucceedsOnce() {
        press(answer())
        assertFalse(lock.isShowing)
        assertEquals(1, successes)
        assertEquals(0, cancels)
    }

    @Test
    fun wrongAnswerAsksAgainAndCallsNeither() {
        press(9)
        assertTrue(lock.isShowing)
        // A wrong answer puts "?" back in the result view and leaves the dialog open.
        assertEquals("?", text(R.id.result))
        assertEquals(0, successes + cancels)
        // The digits come back once the shake is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sum = answer()
        press(sum)
        assertEquals(1, successes)
    }

    @Test
    fun closeAndBackCancel() {
        // The close view cancels; idle lets the dismissal finish before isShowing is read.
        lock.findViewById<android.view.View>(R.id.close)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(lock.isShowing)
        assertEquals(1, cancels)

        // The same dialog is shown again after it was dismissed; the non-empty operand shows that
        // a question was drawn again.
        lock.show()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals("", text(R.id.operand_left))
        @Suppress("DEPRECATION")
        lock.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(lock.isShowing)
        assertEquals(2, cancels)
        // Two cancels and no success, so neither close nor back counted as a success.
        assertEquals(0, successes)
    }
}
