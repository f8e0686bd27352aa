package kr.co.sysavan.ssweblog

import android.os.Looper
import android.os.SystemClock
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.connectNetwork
import kr.co.sysavan.test.setMetaData
import kr.co.sysavan.test.startApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.WebLogServer

@RunWith(RobolectricTestRunner::class)
class AutoLogTest {
    private val server = WebLogServer()

    private fun events() = server.received.map { JSONObject(it).getJSONArray("log") }
        .flatMap { log -> (0 until log.length()).map { log.getJSONObject(it) } }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** WorkManager reads the wall clock, which idleFor does not move: here it reads the looper's. */
    private fun startWorkManagerOnLooperClock() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).providers!!
            .first { it.name == InitializationProvider::class.java.name }.metaData.remove(WorkManagerInitializer::class.java.name)
        val start = System.currentTimeMillis()
        WorkManager.initialize(app, Configuration.Builder().setClock { start + SystemClock.uptimeMillis() }.build())
    }

    @Test
    fun startLogsNruOnceAndStartAppOncePerTenMinutesThenTheWorkerSendsTheTimeSpent() {
        connectNetwork()
        setMetaData("ssweblog.api_url", server.url)
        startWorkManagerOnLooperClock()
        val realStart = System.currentTimeMillis()
        startApplication()
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        awaitUntil(message = "the start logs") { events().size == 2 }
        assertEquals(setOf("ubid", "start_app"), events().map { it.getString("event") }.toSet())
        assertEquals("n", events().single { it.getString("event") == "start_app" }.getString("pu"))

        fun background(duration: Duration) {
            game.pause().stop()
            idle(Duration.ofSeconds(1))
            awaitUntil(message = "the process stopped") { !SSActivityLifeCycle.isOnForeground() }
            idle(duration)
        }

        // Back after 5 minutes: no new start log. Back after another 6: start_app again, not ubid.
        idle(Duration.ofSeconds(30))
        background(Duration.ofMinutes(5))
        game.restart().resume()
        Thread.sleep(2500)
        background(Duration.ofMinutes(6))
        game.restart().resume()
        awaitUntil(message = "the second start log") { events().size == 3 }
        assertEquals("start_app", events()[2].getString("event"))

        // The time spent in the foreground (real time: AutoLogManager reads the wall clock) is sent
        // by the worker ten minutes after the app went to the background.
        Thread.sleep(1500)
        background(Duration.ofMinutes(9))
        assertEquals(3, events().size)
        awaitUntil(message = "the time spent") { idle(Duration.ofMinutes(1)); events().size == 4 }
        val tts = events()[3]
        assertEquals("tts", tts.getString("event"))
        // The sum of all three sessions, in seconds: the two pending sends before were cancelled.
        assertTrue(tts.getLong("stime") in 4..(System.currentTimeMillis() - realStart) / 1000)
    }
}
