/*
 * A Robolectric test of when SSStatistics counts a new launch. The test moves the activity to the
 * background for a chosen length of looper time and brings it back, then checks whether the total
 * launch count has grown. Before each background period it waits for the foreground session's job
 * to complete, so the background time starts from a recorded session end. A stay of 5 minutes adds
 * no launch; a stay of 31 minutes adds one.
 */
package kr.co.sysavan.sscore

import android.os.Looper
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import kotlinx.coroutines.Job
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSStatisticsTest {

    @Test
    fun aLaunchCountsOnlyAfterThirtyMinutesInTheBackground() {
        startApplication()
        // The controller is kept so the same activity can be paused, stopped, restarted and
        // resumed.
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        awaitUntil(message = "the first launch") { SSStatistics.getTotalLaunchCount() == 1 }

        // Reads the session job before pausing, so it holds the job of the session that is about
        // to end.
        fun backgroundFor(duration: Duration) {
            // The foreground session's work, whose end marks the start of the time in the background.
            val session = SSStatistics::class.java.getDeclaredField("repeatOnForegroundJob")
                .apply { isAccessible = true }.get(null) as Job
            // Runs the foreground session for 2 looper seconds before the activity leaves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Pausing and stopping the only activity is what moves the app to the background.
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process stops 700 ms later
            // The session's end is recorded before the time in the background starts.
            awaitUntil(message = "the session end") { session.isCompleted }
            // Only the looper clock moves here, by the whole background duration.
            shadowOf(Looper.getMainLooper()).idleFor(duration)
            controller.restart().resume()
        }

        // 5 minutes is under the thirty-minute threshold, so this return must not count.
        backgroundFor(Duration.ofMinutes(5))
        awaitUntil(message = "the session to resume") { SSActivityLifeCycle.isOnForeground() }
        // Gives any asynchronous counting time to happen, so the unchanged count is not read too
        // early.
        Thread.sleep(300)
        assertEquals(1, SSStatistics.getTotalLaunchCount())

        // 31 minutes is over the threshold, so the next return counts as a second launch.
        backgroundFor(Duration.ofMinutes(31))
        awaitUntil(message = "the second launch") { SSStatistics.getTotalLaunchCount() == 2 }
    }
}
