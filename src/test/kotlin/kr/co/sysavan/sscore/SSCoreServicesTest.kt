/*
 * Robolectric tests for the core services: test mode, market lookup and store launching,
 * case-insensitive app properties with change listeners, and exit handling. Each test starts the
 * application, through the lazy app or by referring to it, before using the static SSTestMode,
 * SSMarket, SSAppProperty or SSCore objects. Sibling packages and package signatures come from
 * test helpers, and they are installed before the state that depends on them is checked.
 */
package kr.co.sysavan.sscore

import android.content.Intent
import android.net.Uri
import com.unity3d.player.UnityPlayerActivity
import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.installSibling
import kr.co.sysavan.test.signPackage
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSCoreServicesTest {
    /**
     * Lazy, so the application starts on the first use of app in each test; tests that only use
     * static objects refer to app to start it.
     */
    private val app by lazy { startApplication() }

    @Test
    fun testModeComesFromATestModeSibling() {
        // The app gets the same signature as the sibling installed below, and that signature is
        // what the test-mode check is compared with.
        signPackage(app.packageName, OUR_SIGNATURE)
        // With no sibling installed, test mode is off.
        assertFalse(SSTestMode.isActivated())
        // The sibling shares the test-mode key with the value "true" and answers the given action;
        // its presence turns test mode on.
        installSibling("kr.co.sysavan.testmodetool", OUR_SIGNATURE, mapOf(SSTestMode.SHAREDDATA_KEY_TEST_MODE to "true"),
            action = "kr.co.sysavan.action.SSTESTMODE")
        assertTrue(SSTestMode.isActivated())
    }

    @Test
    fun marketIsFoundAndItsStorePageLaunched() {
        // Refers to app only to start the application.
        app
        // The market the running app belongs to; the next lines look markets up by name.
        assertEquals(SSMarket.MARKET.GOOGLEPLAY, SSMarket.getMyMarket())
        // Examples: "kidspuzzlefun_amazon" resolves to AMAZON, and "kidspuzzlefun_kindle" resolves
        // to a market whose value is "kindle".
        assertEquals(SSMarket.MARKET.AMAZON, SSMarket.findMarket("kidspuzzlefun_amazon"))
        assertEquals("kindle", SSMarket.findMarket("kidspuzzlefun_kindle").value)

        // Only utm_medium is set, yet the referrer checked below also carries a utm_source that
        // the launcher fills in.
        val utm = SSMarket.UTMParams().apply { utmMedium = "moreapps" }
        assertTrue(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.GOOGLEPLAY, "kr.co.sysavan.other", utmParams = utm))
        val play = shadowOf(app).nextStartedActivity
        assertEquals("com.android.vending", play.`package`)
        assertEquals("kr.co.sysavan.other", play.data!!.getQueryParameter("id"))
        // The referrer is the UTM string stored in a single query parameter of the store URI.
        assertEquals("utm_source=app_kidspuzzlefun&utm_medium=moreapps", play.data!!.getQueryParameter("referrer"))
        // The store is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(play.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.AMAZON, "B00ASIN"))
        // Amazon is opened through its amzn scheme, with the id given as asin.
        assertEquals(Uri.parse("amzn://apps/android?asin=B00ASIN"), shadowOf(app).nextStartedActivity.data)
        // An unknown market returns false, even when opening the web page on failure is requested.
        assertFalse(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.UNKNOWN("x"), "id", openWebIfFailed = true))
    }

    @Test
    fun appPropertiesAreCaseFreeAndNotifyChanges() {
        app
        val changes = mutableListOf<Triple<String, String, String>>()
        // The listener is added before any property is set, so it sees every change, the first one
        // included.
        SSAppProperty.addSSAppPropertyOnChangeListener(object : SSAppProperty.SSAppPropertyOnChangeListener {
            override fun onChangedSSAppPropertyValue(key: String, newValue: String, oldValue: String) {
                changes += Triple(key, newValue, oldValue)
            }
        })
        SSAppProperty.setProp("Stage", "1")
        SSAppProperty.setProp("STAGE", "2")
        // Setting the value the key already has under another case notifies no one.
        SSAppProperty.setProp("stage", "2")
        assertEquals("2", SSAppProperty.getProp("sTaGe"))
        // Keys are reported in lower case, and the first change's old value is "", as for a key
        // never set.
        assertEquals(listOf(Triple("stage", "1", ""), Triple("stage", "2", "1")), changes)

        // Clearing removes every property, and each removal reaches the listeners as a change to
        // "".
        SSAppProperty.clearProps()
        assertEquals("", SSAppProperty.getProp("stage"))
        // contains is used because clearing may report other keys as well.
        assertTrue(changes.contains(Triple("stage", "", "2")))
    }

    @Test
    fun exitAppRunsHandlersThenFinishesTheActivities() {
        app
        // The activity is built first, so exitApp has one to finish.
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val handled = mutableListOf<Boolean>()
        // The handler runs while the activity is not yet finishing, which shows that handlers run
        // before the activities are finished.
        SSCore.addExitAppPreHandler { killProcess -> handled += killProcess; assertFalse(activity.isFinishing) }
        SSCore.exitApp()
        // The handler ran exactly once, and the flag passed to it was false.
        assertEquals(listOf(false), handled)
        assertTrue(activity.isFinishing)
    }
}
