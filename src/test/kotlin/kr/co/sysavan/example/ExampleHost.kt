package kr.co.sysavan.example

import android.app.Activity
import com.unity3d.player.UnityPlayer
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSStatistics
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.test.answerKidsLock
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.closeMoreAppsPage
import kr.co.sysavan.test.connectNetwork
import kr.co.sysavan.unitywrapper.GameHost
import kr.co.sysavan.unitywrapper.PIDWrapper
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.servers.WebLogServer

/**
 * The program's start, as the game's side runs it under Robolectric: the app process starts (the
 * startup initializers run), then the game's launcher activity; the game sets the SDK up and makes
 * each of its calls in turn, a user answering the screens they open. It prints what happens and
 * every message the game receives. The stand-in servers run on this machine, the manifest's
 * settings pointing at them. Run it with `mvn -q test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost : GameHost() {
    private lateinit var webLogServer: WebLogServer

    override fun configure() {
        super.configure()
        // The manifest's web-log address: the stand-in server, on this machine.
        webLogServer = WebLogServer(port = 18080)
        connectNetwork()
    }

    /** The game sets the SDK up in [run]. */
    @Before
    override fun initMembership() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /** Runs one call of the game's and waits for the message it brings, which the stand-in prints. */
    private fun call(name: String, answer: () -> Unit = {}, call: () -> Unit) {
        println("[game] $name")
        val before = UnityPlayer.messages.size
        call()
        answer()
        awaitUntil(message = "the answer to $name") { UnityPlayer.messages.size > before }
    }

    /** The screen the call opened through the wrapper, closed by the user. */
    private fun closeTheWrapperPage() {
        val screen = wrapperScreen()
        awaitUntil(message = "the page") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val page = shadowOf(screen).nextStartedActivityForResult
        // Our own screen (the membership page) opens for real; a browser page is only a URL here.
        page.intent.component?.let {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(it.className) as Class<Activity>, page.intent).setup().get().finish()
            idle()
        }
        println("[user] closes ${page.intent.component?.shortClassName ?: page.intent.data}")
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("[host] application ${app.packageName} started")
        println("[host] SSCore: cmsId=${SSCore.cmsId} storeAppId=${SSCore.storeAppId} variant=${SSCore.ssVariant}")
        println("[host] market: ${SSMarket.getMyMarket().value}")
        println("[host] launcher activity ${game.javaClass.simpleName} resumed; current activity: ${SSActivityLifeCycle.currentActivity?.javaClass?.simpleName}")
        awaitUntil(message = "a counted launch") { SSStatistics.getTotalLaunchCount() > 0 }
        println("[host] launches: total=${SSStatistics.getTotalLaunchCount()} daily=${SSStatistics.getDailyLaunchCount()}")
        println("[host] network connected: ${SSNetworkState.isNetworkConnected()}")

        PIDWrapper.init()
        println("[game] setupSDK, Google Play, then the Amazon form (the first set-up stays)")
        PIDWrapper.setupSDK(game, "licence-key", 0, 1L, false, "kidspuzzlefun", false)
        PIDWrapper.setupSDK(game, "", 1, 1L, false, "kidspuzzlefun", false)
        idle()
        call("login", { loginThroughTheWrapper({ PIDWrapper.login(game, "login") }) }) {}
        call("signup", { loginThroughTheWrapper({ PIDWrapper.signup(game, "signup") }) }) {}
        call("profile", ::closeTheWrapperPage) { PIDWrapper.profile(game, "profile") }
        call("fetchUserInfo") { PIDWrapper.fetchUserInfo(game, "userInfo") }
        call("performActionWithFreshTokens") { PIDWrapper.performActionWithFreshTokens(game, "freshTokens", true) }
        call("getVSKUS") { PIDWrapper.getVSKUS(game, "vskus") }
        call("syncSDK") { PIDWrapper.syncSDK(game, "sync") }
        call("startMembershipPage", ::closeTheWrapperPage) { PIDWrapper.startMembershipPage(game) }
        call("showKidsLock", { idle(); answerKidsLock() }) { PIDWrapper.showKidsLock(game, "kidsLock") }
        call("showLogoutConfirmPopupIfNeed") { PIDWrapper.showLogoutConfirmPopupIfNeed(game, "logoutPopup") }
        println("[game] moveMoreApps")
        PIDWrapper.moveMoreApps(game)
        val moreApps = wrapperScreen()
        closeMoreAppsPage(moreApps, null)
        println("[game] more apps closed: ${moreApps.isFinishing}")
        call("checkTestCallback") { PIDWrapper.checkTestCallback(game, "test") }
        call("checkTestCallback") { PIDWrapper.checkTestCallback(game, "test") }
        println("[game] getDeviceUniqueIdentifier: ${PIDWrapper.getDeviceUniqueIdentifier()}")
        call("logout") { PIDWrapper.logout(game, "logout") }

        @Suppress("DEPRECATION")
        println("[host] UDID: ${SSUDID.getSSUDID()}")
        awaitUntil(message = "the start logs") {
            webLogServer.received.sumOf { JSONObject(it).getJSONArray("log").length() } >= 2
        }
        webLogServer.received.forEach { println("[host] web-log server received: $it") }
        webLogServer.close()
    }
}
