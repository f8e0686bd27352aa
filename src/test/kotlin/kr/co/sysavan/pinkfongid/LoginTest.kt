package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.unity3d.player.UnityPlayerActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.signPackage
import kr.co.sysavan.test.startApplication
import kr.co.sysavan.test.startSignInServer
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The game's activity as the host of the login SDK, with the sign-in stand-in as the server. */
abstract class PinkfongIDHost {
    companion object {
        // The JVM's TLS clients trust one certificate, so the tests of a class share the server.
        val server by lazy { startSignInServer() }
    }

    protected lateinit var host: ActivityController<UnityPlayerActivity>

    /** The app's settings (meta-data), set before the app starts. */
    protected open fun configure() {}

    @Before
    fun start() {
        // Runs before startApplication, so any meta-data it sets is in place when the app starts.
        configure()
        val app = startApplication()
        signPackage(app.packageName, OUR_SIGNATURE)
        host = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // The jobs that were already running are noted first, so that only the ones initialize
        // launches are joined below.
        val running = PinkfongID.ioScope.coroutineContext.job.children.toSet()
        PinkfongID.initialize(PinkfongIDConfig(app, server.url))
        // The SDK object outlives a test: each starts logged out, once initialize's sync with other apps is done.
        runBlocking {
            (PinkfongID.ioScope.coroutineContext.job.children - running).forEach { it.join() }
            PinkfongID.logout(callApi = false)
        }
    }

    /** The browser: opens the page and follows the server's redirects up to the app's scheme. */
    protected fun browse(uri: Uri): Uri {
        var url = uri.toString()
        // Each https hop must answer 302 and its Location is followed, with automatic redirects
        // off so every hop is seen; the loop stops at the app's own scheme, which is returned.
        while (url.startsWith("https:")) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            assertEquals(302, connection.responseCode)
            url = connection.getHeaderField("Location")
        }
        return Uri.parse(url)
    }

    /** Runs one login flow as Android runs it, the user signing in at the page, and returns the host's result. */
    protected fun runFlow(start: () -> Unit, signIn: Boolean = true, from: () -> Activity = { host.get() }): PinkfongID.LoginResult {
        start()
        awaitUntil(message = "the login activity") { shadowOf(from()).peekNextStartedActivityForResult() != null }
        val login = shadowOf(from()).nextStartedActivityForResult
        val management = Robolectric.buildActivity(PIDManagementActivity::class.java, login.intent).setup()
        // The management activity starts AppAuth's activity for a result; this intent is later
        // used to hand that result back.
        val appAuthStart = shadowOf(management.get()).nextStartedActivityForResult.intent
        val appAuth = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, appAuthStart).setup()
        // AppAuth starts the sign-in page as a plain activity whose data is the authorization URL.
        val page = shadowOf(appAuth.get()).nextStartedActivity
        assertTrue(page.dataString!!.startsWith(server.url + "/androidproxy/"))
        if (signIn) {
            var redirect = Intent(Intent.ACTION_VIEW, browse(page.data!!))
            // A page whose component is PIDLocalWebBrowser means the login went through the in-app
            // browser rather than an outside one.
            if (page.component?.className == PIDLocalWebBrowser::class.java.name) {
                // Our in-app browser: its web view reaches the app's scheme and hands it on.
                val browser = Robolectric.buildActivity(PIDLocalWebBrowser::class.java, page).setup().get()
                val webView = browser.findViewById<WebView>(R.id.webView)
                @Suppress("DEPRECATION")
                assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect.dataString!!))
                redirect = shadowOf(browser).nextStartedActivity
            }
            // The receiver passes the redirect on to AppAuth, which gets it through newIntent and
            // finishes its part when resumed.
            Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, redirect).create()
            appAuth.newIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).resume()
        } else {
            // Back from the page without signing in.
            appAuth.pause().resume()
        }
        // AppAuth's result goes to the management activity, which finishes only after its own work
        // is done, hence the wait.
        shadowOf(management.get()).receiveResult(appAuthStart, shadowOf(appAuth.get()).resultCode, shadowOf(appAuth.get()).resultIntent)
        awaitUntil(message = "the login result") { management.get().isFinishing }
        val result = shadowOf(management.get())
        // The application's queue of started activities is shared, so anything left in it would be
        // picked up by a later nextStartedActivity.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        shadowOf(from()).receiveResult(login.intent, result.resultCode, result.resultIntent)
        // The result is decoded from the same code and intent that the host was handed.
        return PinkfongID.LoginResult.fromOnActivityResult(result.resultCode, result.resultIntent)
    }

    protected fun login() = assertTrue(runFlow({ PinkfongID.login(host.get(), 100) }).isSuccess)
}

@RunWith(RobolectricTestRunner::class)
class LoginTest : PinkfongIDHost() {
    @Test
    fun loginGivesTheHostAnAccessTokenAndTheUserFromIt() {
        val result = runFlow({ PinkfongID.login(host.get(), 100) })
        assertTrue(result.isSuccess)
        assertTrue(result.accessToken!!.isNotEmpty())
        assertTrue(PinkfongID.isAuthorized())
        assertEquals(1001L, PinkfongID.userID)
        assertEquals("parent@example.com", PinkfongID.userEmail)
        // The login page gets no go_signup parameter; the sign-up below sends "true".
        assertEquals(null, server.loginPages.last()["go_signup"])
    }

    @Test
    fun signUpIsTheLoginFlowWithGoSignup() {
        val result = runFlow({ PinkfongID.signup(host.get(), 101) })
        assertTrue(result.isSuccess)
        assertTrue(PinkfongID.isAuthorized())
        assertEquals("true", server.loginPages.last()["go_signup"])
    }

    @Test
    fun aLoginLeftWithoutSigningInIsCancelled() {
        val result = runFlow({ PinkfongID.login(host.get(), 100) }, signIn = false)
        assertFalse(result.isSuccess)
        assertTrue(result.isAuthCancelled)
    }

    @Test
    fun theActivityResultLauncherHandsTheLoginToItsCallback() {
        // Only created: the result launcher is registered before the activity starts, as the
        // activity-result API requires.
        host = Robolectric.buildActivity(UnityPlayerActivity::class.java).create()
        var delivered: PinkfongID.LoginResult? = null
        val launcher = host.get().registerPinkfongIDLoginActivityResult { delivered = it }
        host.start().resume()
        // The flow starts through the launcher, and the result reaches its callback when the host
        // receives it.
        runFlow({ launcher.launchLogin() })
        assertTrue(delivered!!.isSuccess)
        assertTrue(delivered!!.accessToken!!.isNotEmpty())
    }

    @Test
    fun loginInOurOwnBrowserGivesTheHostAnAccessToken() {
        val result = runFlow({ PinkfongID.loginWithLocalWebBrowser(host.get(), 100) })
        assertTrue(result.isSuccess)
        assertTrue(PinkfongID.isAuthorized())
    }
}
