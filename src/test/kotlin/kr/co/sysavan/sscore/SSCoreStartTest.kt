/*
 * A single Robolectric test of application startup. The startup initializer fills SSCore from the
 * manifest meta-data, and SSActivityLifeCycle tracks the current activity. SSStatistics counts one
 * launch, and SSNetworkState follows network callbacks, which the test fires by hand. Counting a
 * launch and applying a network change both happen asynchronously, so the test polls with
 * awaitUntil. A lost network is applied only after a delay.
 */
package kr.co.sysavan.sscore

import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import com.unity3d.player.UnityPlayerActivity
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.connectNetwork
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSCoreStartTest {

    @Test
    fun startupInitializesCoreCountsLaunchAndTracksActivityAndNetwork() {
        // Starting the application runs the startup initializer that calls SSCore.initialize.
        startApplication()
        // A resumed activity is needed so the lifecycle tracker has a current, foreground
        // activity.
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

        // The startup initializer ran SSCore.initialize with the manifest's meta-data.
        assertEquals("kidspuzzlefun", SSCore.cmsId)
        // These values come from the manifest meta-data, not from the test.
        assertEquals("kr.co.sysavan.kidspuzzlefun_android_googlemarket", SSCore.storeAppId)
        assertEquals("phone", SSCore.ssVariant)
        assertSame(activity, SSActivityLifeCycle.currentActivity)
        assertTrue(SSActivityLifeCycle.isOnForeground())

        // The launch is counted off the main thread, so the test polls until the total is 1; the
        // daily count is expected to match it.
        awaitUntil(message = "a counted launch") { SSStatistics.getTotalLaunchCount() == 1 }
        assertEquals(1, SSStatistics.getDailyLaunchCount())

        // The default network gains a validated internet connection, through a VPN.
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(ConnectivityManager::class.java)!!
        // The current default network is captured before connectNetwork changes its state.
        val network = connectivity.activeNetwork!!
        // The network is marked as validated internet, reached through a VPN, which must still
        // count as connected.
        connectNetwork(vpn = true)
        // Robolectric does not fire registered callbacks by itself, so each one is called with the
        // network.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        awaitUntil(message = "connected") { SSNetworkState.isNetworkConnected() }

        // Losing it is applied a second later.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        // Straight after onLost the state still reads connected, because the loss is applied only
        // after a delay.
        assertTrue(SSNetworkState.isNetworkConnected())
        awaitUntil(message = "disconnected") { !SSNetworkState.isNetworkConnected() }
        assertFalse(SSNetworkState.isNetworkConnected())
    }
}
