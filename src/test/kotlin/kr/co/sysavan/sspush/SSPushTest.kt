/*
 * Robolectric tests for push handling. Messages are delivered to SSPushServiceFCM as received
 * intents. The tests check the notifications posted, token registration with the stub PushServer,
 * and what happens when a notification is clicked. The server is shared by the whole class and
 * cleared before each test, and its URL goes into the meta-data before the application starts. The
 * service is built after the start. Notifications are read from the shadow NotificationManager,
 * and click intents are taken from each notification's PendingIntent.
 */
package kr.co.sysavan.sspush

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.UUID
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.setMetaData
import kr.co.sysavan.test.startApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.servers.PushServer

/** A device with Google Play services. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesPresent {
    /**
     * Robolectric's GoogleApiAvailability is replaced, so the availability check always reports
     * SUCCESS.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesPresent::class])
class SSPushTest {
    companion object {
        // SSPush reads its server address once, so the tests of this class share a server.
        private val server = PushServer()
    }

    /**
     * A fresh service per test, created after the application has started.
     */
    private lateinit var service: SSPushServiceFCM
    /**
     * Looked up on each use, from whichever application is current.
     */
    private val notifications get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    @Before
    fun start() {
        // The server outlives each test, so records from earlier tests are removed here.
        server.registrations.clear()
        server.clickLogs.clear()
        // Set before startApplication, because SSPush reads the address once.
        setMetaData("sspush.api_url", server.url)
        startApplication()
        // Creating the service runs its onCreate, as the system would before it handles any
        // message.
        service = Robolectric.buildService(SSPushServiceFCM::class.java).create().get()
    }

    /** Delivers a message as Firebase hands it to the service: the received intent, its extras holding it. */
    private fun deliver(extras: Map<String, String>) {
        // The intent uses the action and extras under which Firebase passes a received message.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply {
            // Every delivery gets a new random message id, so no two deliveries share one.
            putString("google.message_id", UUID.randomUUID().toString())
            putString("from", "sender")
            extras.forEach { (key, value) -> putString(key, value) }
        })
        // handleIntent goes through the same path a real received message takes.
        service.handleIntent(intent)
    }

    /**
     * The notifications currently posted, not every notification posted so far.
     */
    private fun posted() = shadowOf(notifications).allNotifications
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * sent_time comes back as recved_ts in the click log, and the linked popup prefix is stored
     * when the notification is clicked.
     */
    private val pushJson = JSONObject()
        .put("title", "New puzzle").put("message", "Come and play").put("campaign_id", "c1").put("plan_id", "p9")
        .put("language", "ko").put("method", "fcm").put("sent_time", 1700000000L)
        .put("linked_popup_event_id_prefix", "evt_").toString()

    @Test
    fun dataAndNotificationMessagesEachPostOneNotificationAndABadOneNone() {
        // A data message that carries sspush_json posts one notification, with the JSON's title
        // and message.
        deliver(mapOf("sspush_json" to pushJson))
        assertEquals(listOf("New puzzle" to "Come and play"), posted().map { it.title() to it.text() })

        // A notification message, marked by gcm.n.e, posts its own title and body.
        deliver(mapOf("gcm.n.e" to "1", "gcm.notification.title" to "Hello", "gcm.notification.body" to "World"))
        // Sorting and then reversing gives ["New puzzle", "Hello"] whatever order the shadow lists
        // them in.
        assertEquals(listOf("New puzzle", "Hello"), posted().map { it.title() }.sorted().reversed())

        // JSON that cannot be parsed posts nothing, and it does not fail the service.
        deliver(mapOf("sspush_json" to "{not json"))
        // Still two: the bad message added none.
        assertEquals(2, posted().size)
    }

    @Test
    fun aNewTokenIsRegisteredOnceAndAChangedOneAgain() {
        // The registration is sent asynchronously, and lastFullSyncTime becoming non-zero marks it
        // as done.
        service.onNewToken("token-1")
        // The registration body is JSON that carries the token type, the token and the store app
        // id.
        awaitUntil(message = "the registration") { SSPushPref.lastFullSyncTime.get(0L) != 0L }
        val registration = JSONObject(server.registrations[0])
        assertEquals("fcm", registration.getString("type"))
        assertEquals("token-1", registration.getString("token"))
        assertEquals("kr.co.sysavan.kidspuzzlefun_android_googlemarket", registration.getString("bundle_or_pkg"))

        // The same token again must not be registered a second time.
        service.onNewToken("token-1")
        // Waits a second so that a duplicate registration, if one were sent, would reach the
        // server before the count is checked.
        Thread.sleep(1000)
        assertEquals(1, server.registrations.size)

        // A changed token is registered again.
        service.onNewToken("token-2")
        awaitUntil(message = "the second registration") { server.registrations.size == 2 }
        assertEquals("token-2", JSONObject(server.registrations[1]).getString("token"))
    }

    @Test
    fun clickingANotificationLogsTheClickStoresTheLinkedPopupAndClearsTheBadge() {
        deliver(mapOf("sspush_json" to pushJson))
        // The intent the notification would open when tapped, taken from its PendingIntent.
        val click = shadowOf(posted().single().contentIntent).savedIntent
        // Captured before the click, so the stored expiry can be measured against it.
        val before = System.currentTimeMillis()
        // The click opens the activity, which records the click before it finishes.
        val activity = Robolectric.buildActivity(SSPushNotificationClickedActivity::class.java, click).create()

        // The activity only handles the click, so it finishes at once.
        assertTrue(activity.get().isFinishing)
        // The clicked notification is removed from the shade.
        assertEquals(0, posted().size)
        assertEquals("evt_", SSAppProperty.propLinkedPopupEventIdPrefix)
        // The expiry is 24 hours (86,400,000 ms) after the click, and 5 s of slack covers the time
        // between before and the click.
        assertTrue(SSAppProperty.propLinkedPopupEventExpiredTime - before in 86_400_000L..86_400_000L + 5_000)
        awaitUntil(message = "the click log") { server.clickLogs.size == 1 }
        // Each click log pairs the plan id with the JSON body that was sent.
        val (planId, body) = server.clickLogs[0]
        assertEquals("p9", planId)
        val log = JSONObject(body)
        assertEquals("c1", log.getString("campaign_id"))
        // The original sent_time comes back as recved_ts.
        assertEquals(1700000000L, log.getLong("recved_ts"))
        assertEquals("fcm", log.getString("method"))

        // A second notification clicked while the activity is still there arrives as a new intent.
        deliver(mapOf("sspush_json" to JSONObject(pushJson).put("campaign_id", "c2").toString()))
        // Goes through onNewIntent rather than a new activity, and must still send a second click
        // log.
        activity.newIntent(shadowOf(posted().single().contentIntent).savedIntent)
        awaitUntil(message = "the second click log") { server.clickLogs.size == 2 }
        assertEquals("c2", JSONObject(server.clickLogs[1].second).getString("campaign_id"))
    }
}
