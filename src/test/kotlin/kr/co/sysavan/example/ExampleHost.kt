package kr.co.sysavan.example

import com.unity3d.player.UnityPlayerActivity
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSStatistics
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.connectNetwork
import kr.co.sysavan.test.startApplication
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.servers.WebLogServer

/**
 * The program's start, as the game's side runs it under Robolectric: the app process starts (the
 * startup initializers run), then the game's launcher activity; it prints what happens.
 * Run it with `mvn -q test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // The manifest's web-log address: the stand-in server, on this machine.
        val webLogServer = WebLogServer(port = 18080)
        connectNetwork()
        val app = startApplication()
        println("[host] application ${app.packageName} started")
        println("[host] SSCore: cmsId=${SSCore.cmsId} storeAppId=${SSCore.storeAppId} variant=${SSCore.ssVariant}")
        println("[host] market: ${SSMarket.getMyMarket().value}")

        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        println("[host] launcher activity ${activity.javaClass.simpleName} resumed; current activity: ${SSActivityLifeCycle.currentActivity?.javaClass?.simpleName}")
        awaitUntil(message = "a counted launch") { SSStatistics.getTotalLaunchCount() > 0 }
        println("[host] launches: total=${SSStatistics.getTotalLaunchCount()} daily=${SSStatistics.getDailyLaunchCount()}")
        println("[host] network connected: ${SSNetworkState.isNetworkConnected()}")
        @Suppress("DEPRECATION")
        println("[host] UDID: ${SSUDID.getSSUDID()}")
        awaitUntil(message = "the start logs") {
            webLogServer.received.sumOf { JSONObject(it).getJSONArray("log").length() } >= 2
        }
        webLogServer.received.forEach { println("[host] web-log server received: $it") }
        webLogServer.close()
    }
}
