package kr.co.sysavan.moreapps

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** In a class of its own: the process lifecycle that notices the return is one per process. */
@RunWith(RobolectricTestRunner::class)
class MoreAppsStoreTest : MoreAppsOverTheGame() {
    @Test
    fun installOpensTheStoreAfterTheKidsLockAndTheInstalledAppIsRefreshedOnReturn() {
        val app = JSONObject().put("url_scheme", "exampledrawing").put("store_id", "com.example.drawing")
        call("installOrLaunchApp", app)
        assertEquals(1, kidsLocks)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        answerKidsLock()
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.contains("id=com.example.drawing"))
        assertTrue(store.dataString!!.contains("moreapps"))

        // Back from the store with the app installed: the page is told to refresh it.
        game.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        install("com.example.drawing", "exampledrawing")
        game.restart().resume()
        idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("window._handleMessageFromNative(") && script.contains("refreshApp") && script.contains("com.example.drawing"))

        // Once passed, the kids lock is not asked again, and the installed app is launched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        call("installOrLaunchApp", app)
        assertEquals(1, kidsLocks)
        assertEquals("exampledrawing://", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
