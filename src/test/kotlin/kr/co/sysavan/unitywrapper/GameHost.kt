package kr.co.sysavan.unitywrapper

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import kr.co.sysavan.pinkfongid.membership.MembershipHost
import kr.co.sysavan.test.awaitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The game, which calls PIDWrapper and receives its results through UnitySendMessage. */
abstract class GameHost : MembershipHost() {
    protected val game: Activity get() = host.get()

    /** The game sets the SDK up (Google Play). */
    @Before
    override fun initMembership() {
        UnityPlayer.messages.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        PIDWrapper.setupSDK(game, "licence-key", 0, 1L, true, "kidspuzzlefun", false)
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next message the game receives by [method], with its identifier checked. */
    protected fun received(method: String, identifier: String?): JSONObject {
        awaitUntil(message = method) { UnityPlayer.messages.any { it[1] == method } }
        val (gameObject, _, json) = UnityPlayer.messages.first { it[1] == method }
        UnityPlayer.messages.removeIf { it[1] == method }
        assertEquals(CallbackPayload.GAME_OBJECT, gameObject)
        return JSONObject(json).also { assertEquals(identifier, it.optString("identifier", null)) }
    }

    /** The wrapper screen the game just started, running. */
    protected fun wrapperScreen(): Activity {
        idle()
        val intent = shadowOf(game).nextStartedActivity
        // Robolectric also lists a plain start among the starts for a result: the screen's own come next.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return Robolectric.buildActivity(PIDWrapperActivity::class.java, intent).setup().get()
    }

    protected fun loginThroughTheWrapper(call: () -> Unit, signIn: Boolean = true) {
        lateinit var screen: Activity
        runFlow({ call(); screen = wrapperScreen() }, signIn) { screen }
    }
}
