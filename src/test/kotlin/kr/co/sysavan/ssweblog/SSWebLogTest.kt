/*
 * Robolectric tests for SSWebLog. Logged events are stored as database rows, then sent in batches
 * to the stub WebLogServer as posts that hold a "log" array with the common device fields, and
 * deleted only once a post succeeds. The server is shared by the class because SSWebLog keeps its
 * first address. Each test clears what the server received, brings the network up and sets the URL
 * before starting the application. The last test opens a log database built by an earlier schema
 * and checks that its row is still there.
 */
package kr.co.sysavan.ssweblog

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.ssweblog.db.WebLogDatabase
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.connectNetwork
import kr.co.sysavan.test.setMetaData
import kr.co.sysavan.test.startApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.WebLogServer

@RunWith(RobolectricTestRunner::class)
class SSWebLogTest {
    companion object {
        // SSWebLog keeps the address it started with, so the tests of this class share a server.
        private val server = WebLogServer()
    }

    @Before
    fun start() {
        // The server outlives each test, so posts from earlier tests are removed here.
        server.received.clear()
        // The network is brought up before the app starts, so sending is not held back by a
        // missing connection.
        connectNetwork()
        setMetaData("ssweblog.api_url", server.url)
        // The URL meta-data has to be in place before this start, because SSWebLog reads its
        // address when it starts.
        startApplication()
    }

    /**
     * Each received body is parsed as one post.
     */
    private fun posts() = server.received.map { JSONObject(it) }
    /**
     * Flattens every post's log array, keeping the order the posts were received in.
     */
    private fun events() = posts().flatMap { post -> (0 until post.getJSONArray("log").length()).map { post.getJSONArray("log").getJSONObject(it) } }

    @Test
    fun anEventReachesTheServerWithTheCommonFields() {
        // A zone in its summer time now.
        val zone = listOf("Europe/Berlin", "Australia/Sydney").map(TimeZone::getTimeZone).first { it.inDaylightTime(Date()) }
        // Berlin and Sydney keep summer time in opposite halves of the year, so one of them is in
        // summer time at any date, which makes the offset check include summer time.
        TimeZone.setDefault(zone)
        // Extra fields are given as pairs, and a number stays a number in the event.
        SSWebLog.logEvent("click_product", "product_id" to "p1", "price" to 1200)
        awaitUntil(message = "the post") { server.received.isNotEmpty() }

        // single() also checks that the event went in one post.
        val post = posts().single()
        @Suppress("DEPRECATION")
        assertEquals(SSUDID.getSSUDID(), post.getString("id"))
        assertEquals("kidspuzzlefun", post.getString("cms_id"))
        assertEquals("kr.co.sysavan.kidspuzzlefun_android_googlemarket", post.getString("app_id"))
        assertEquals("android", post.getString("os"))
        assertEquals("phone", post.getString("variant"))
        assertEquals("1.0.0", post.getString("app_ver"))
        assertTrue(post.has("lang") && post.has("country") && post.has("model"))
        // The offset includes summer time and is sent in seconds: Berlin in summer is 7,200,000 ms
        // ahead, which gives "7200".
        assertEquals("${zone.getOffset(System.currentTimeMillis()) / 1000}", post.getString("timezone"))
        val event = events().single()
        assertEquals("click_product", event.getString("event"))
        assertEquals("p1", event.getString("product_id"))
        assertEquals(1200, event.getInt("price"))
        // The event time is local time in the form yyyy-MM-dd HH:mm:ss, without a zone.
        assertTrue(event.getString("time").matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
    }

    @Test
    fun aFailedPostKeepsTheRowsForTheNextSend() {
        // The server refuses every post while unavailable is set.
        server.unavailable = true
        SSWebLog.logEvent("first")
        // Polls until a post has actually been refused, so the event was sent and not merely
        // queued.
        awaitUntil(message = "the refused post") { server.refused.get() > 0 }
        // A refused post is not recorded as received.
        assertTrue(server.received.isEmpty())

        server.unavailable = false
        SSWebLog.logEvent("second")
        awaitUntil(message = "the posts") { events().size == 2 }
        // The refused event is kept and sent again, ahead of the newer one.
        assertEquals(listOf("first", "second"), events().map { it.getString("event") })
    }

    @Test
    fun rowsGoInBatchesOfTwentyAndAreDeletedOnceSent() {
        // The rows are inserted straight into the database, so no send is triggered until one is
        // reserved below.
        runBlocking { repeat(45) { SSWebLog.db.insert(WebLogEvent("{\"event\":\"e$it\"}")) } }
        // Reserves a send with 0 as its argument, which starts it at once.
        SSWebLog.reserveSendLogsToServer(0)
        awaitUntil(message = "all batches") { server.received.size == 3 }
        // 45 rows go out as 20, 20 and 5, in insertion order.
        assertEquals(listOf(20, 20, 5), posts().map { it.getJSONArray("log").length() })
        assertEquals((0 until 45).map { "e$it" }, events().map { it.getString("event") })
        // The server records a post before it answers it; the rows go once the answer is in.
        awaitUntil(message = "the sent rows deleted") { runBlocking { SSWebLog.db.getAll(20) }.isEmpty() }
    }

    @Test
    fun aLogDatabaseAnEarlierVersionLeftOpens() {
        val app = RuntimeEnvironment.getApplication()
        // Builds a database by hand with the old table layout and one row, at schema version 3.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("earlier_ssweblog_db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            it.execSQL("INSERT INTO `WebLogEvent` (`event_json`) VALUES ('{\"event\":\"left\"}')")
            // The version is set last, after the table and row exist, so Room sees a version-3
            // database that already holds data.
            it.version = 3
        }
        // Room opens the file under the same name, so it has to accept the version-3 database and
        // its existing table.
        val dao = Room.databaseBuilder(app, WebLogDatabase::class.java, "earlier_ssweblog_db").build().webLogEventDao()
        // The row written by the earlier layout can still be read through the current DAO.
        assertEquals(listOf("{\"event\":\"left\"}"), runBlocking { dao.getAll(20) }.map { it.eventJson })
    }
}
