package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servers.DeviceConnectServer

@RunWith(RobolectricTestRunner::class)
class QRLoginTest {
    /**
     * JUnit makes a new instance for each test, so each test has a fresh server whose codes start
     * at QR0001.
     */
    private val server = DeviceConnectServer()
    private lateinit var host: Activity

    @Before
    fun start() {
        val app = startApplication()
        host = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // Only the device-connect server is called on the QR path.
        PinkfongID.initialize(PinkfongIDConfig(app, PinkfongIDConfig.BASEURL_TEST, server.url))
        // The SDK object outlives a test: each starts logged out.
        runBlocking { PinkfongID.logout(callApi = false) }
    }

    /** Lets time pass on the main looper (the countdown and the polling delays) until [condition]. */
    private fun runUntil(message: String, condition: () -> Boolean) = awaitUntil(20_000, message) {
        // Each check first moves the looper clock on by 250 ms; the condition is then read after
        // that time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        condition()
    }

    /**
     * Builds and sets up the activity that start made the host launch, typed by the reified T.
     */
    private inline fun <reified T : Activity> open(start: (Activity) -> Unit): T {
        start(host)
        return Robolectric.buildActivity(T::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theLoginScreenShowsTheCodeAndClosesLoggedInOnceApproved() {
        val screen = open<PIDQRLoginActivity> { PinkfongID.startQRLogin(it) }
        runUntil("the code") { screen.text(R.id.qr_usercode) == "QR0001" }
        // The QR image's tag holds the URL the code encodes: the server's device path with the
        // user code and a utm_source.
        assertEquals("${server.url}/device?user_code=QR0001&utm_source=plusweb", screen.findViewById<ImageView>(R.id.qr_image).tag)

        server.approve("QR0001")
        // Approval on the server is picked up by polling, and the screen finishes with the SDK
        // logged in as user 1001.
        runUntil("the approval") { screen.isFinishing }
        assertTrue(PinkfongID.isAuthorized())
        assertEquals(1001L, PinkfongID.userID)
    }

    @Test
    fun aDeniedCodeClosesTheScreenWithoutALogin() {
        val screen = open<PIDQRLoginActivity> { PinkfongID.startQRLogin(it) }
        runUntil("the code") { screen.text(R.id.qr_usercode) == "QR0001" }
        server.deny("QR0001")
        runUntil("the denial") { screen.isFinishing }
        assertFalse(PinkfongID.isAuthorized())
    }

    @Test
    fun anExpiredCodeIsRegisteredAgain() {
        // With a 3-second expiry, the looper clock passes it; the screen registers again, shows
        // QR0002 and stays open.
        server.expiresInSeconds = 3
        val screen = open<PIDQRLoginActivity> { PinkfongID.startQRLogin(it) }
        runUntil("the code") { screen.text(R.id.qr_usercode) == "QR0001" }
        runUntil("a new code") { screen.text(R.id.qr_usercode) == "QR0002" }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theSubscriptionScreenShowsTheCodeInBothTypesAndClosesOnceApproved() {
        val screen = open<PIDQRSubscriptionActivity> { PinkfongID.startQRSubscription(it) }
        runUntil("the code") { screen.findViewById<ImageView>(R.id.qr_image).tag != null }
        assertEquals("${server.url}/device?user_code=QR0001&utm_source=plusweb", screen.findViewById<ImageView>(R.id.qr_image).tag)
        val view = screen.findViewById<PIDQRSubscriptionView>(R.id.qr_subscription_view)
        assertEquals(screen.getString(R.string.pid_qr_subscription_sub_title), screen.text(R.id.qr_desc))
        // setType changes the description text from the subscription title to the redeem title.
        view.setType(PIDQRSubscriptionView.Type.REDEEM)
        assertEquals(screen.getString(R.string.pid_qr_redeem_sub_title), screen.text(R.id.qr_desc))
        // An expired code keeps its dimmed QR when the screen turns.
        view.showExpired()
        // A configuration change lays the view out again; the image view must still hold a
        // drawable.
        view.dispatchConfigurationChanged(screen.resources.configuration)
        assertNotNull(screen.findViewById<ImageView>(R.id.qr_image).drawable)

        server.approve("QR0001")
        runUntil("the approval") { screen.isFinishing }
        assertTrue(PinkfongID.isAuthorized())
    }

    @Test
    fun theAsyncCallsAnswerOnTheMainThread() {
        var registered: PinkfongID.QRLoginRegisterResult? = null
        // Starts true and is ANDed with the main-looper check in each callback, so one callback
        // off the main thread makes it false.
        var onMain = true
        PinkfongID.registerQRLoginAsync(object : PinkfongID.QRLoginRegisterAsyncCallback {
            override fun onComplete(result: PinkfongID.QRLoginRegisterResult) {
                onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
                registered = result
            }
        })
        runUntil("the registration") { registered != null }
        val info = registered!!.info!!
        assertEquals("QR0001", info.userCode)

        var polled: PinkfongID.QRLoginResult? = null
        server.approve("QR0001")
        PinkfongID.pollQRLoginAsync(info, object : PinkfongID.QRLoginAsyncCallback {
            override fun onComplete(result: PinkfongID.QRLoginResult) {
                onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
                polled = result
            }
        })
        awaitUntil(message = "the poll") { polled != null }
        assertEquals(PinkfongID.QRLoginStatus.APPROVED, polled!!.status)
        assertTrue(onMain)
    }

    @Test
    fun aStatusOnlyApprovalIsApprovedWithoutTokens() {
        var registered: PinkfongID.QRLoginRegisterResult? = null
        PinkfongID.registerQRLoginAsync(object : PinkfongID.QRLoginRegisterAsyncCallback {
            override fun onComplete(result: PinkfongID.QRLoginRegisterResult) { registered = result }
        })
        runUntil("the registration") { registered != null }
        // Approved without tokens: the poll reports APPROVED, but the SDK holds no login.
        server.approve("QR0001", withTokens = false)
        var polled: PinkfongID.QRLoginResult? = null
        PinkfongID.pollQRLoginAsync(registered!!.info!!, object : PinkfongID.QRLoginAsyncCallback {
            override fun onComplete(result: PinkfongID.QRLoginResult) { polled = result }
        })
        awaitUntil(message = "the poll") { polled != null }
        assertEquals(PinkfongID.QRLoginStatus.APPROVED, polled!!.status)
        assertFalse(PinkfongID.isAuthorized())
    }
}
