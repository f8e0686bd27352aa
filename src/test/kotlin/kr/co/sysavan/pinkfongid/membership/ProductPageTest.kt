/*
 * Exercises the membership product page as a user would. MembershipPageHost opens the page from
 * MembershipManager's intent and idles the main looper before each view lookup. It finds shown
 * views under the product list by id and presses them. The test servers supply products, owners
 * and receipts, and collect web-log posts. ProductPageTest runs on a 3000dp-tall screen so every
 * row is laid out, and checks the list, errors and retry, the kids lock, warnings, restore, the
 * hidden screen, popups and logged events. Store flows are either paid through payInStore or
 * recorded and cancelled through cancelledFlows.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.interactive.HiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.MembershipDetailsPopupDialogFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.MembershipInfoPopupDialogFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.MembershipLoginPopupDialogFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.test.answerKidsLock
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.connectNetwork
import kr.co.sysavan.test.setMetaData
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.servers.WebLogServer

/** A membership page, used as a user uses it. */
abstract class MembershipPageHost<A : BaseProductActivity>(private val pageClass: Class<A>) : MembershipHost() {
    companion object {
        /**
         * Created on first use and shared by the tests of a class, like the membership server.
         */
        val webLogServer by lazy { WebLogServer() }
    }

    /**
     * Set only by openPage; any helper that reads page before openPage throws.
     */
    protected lateinit var page: ActivityController<A>

    override fun configure() {
        super.configure()
        setMetaData("ssweblog.api_url", webLogServer.url)
        connectNetwork()
        // Gives every media source a duration of 100 and no preparation delay, so the page's media
        // can prepare under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /**
     * Runs every task queued on the main looper; the page's updates land there.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun openPage() {
        // setup() takes the page through create, start and resume, and makes it visible.
        page = Robolectric.buildActivity(pageClass, MembershipManager.getMembershipPageIntent(host.get())).setup()
    }

    protected fun awaitProducts() = awaitUntil(message = "the products") { titles().isNotEmpty() }

    protected fun ViewGroup.descendants(): List<View> =
        (0 until childCount).map(::getChildAt).flatMap { listOf(it) + ((it as? ViewGroup)?.descendants() ?: emptyList()) }

    protected fun views(id: Int): List<View> {
        idle()
        // Only views under the product list are searched, and isShown drops views that are hidden
        // themselves or inside a hidden parent.
        return page.get().findViewById<ViewGroup>(R.id.product_list).descendants().filter { it.id == id && it.isShown }
    }

    protected fun titles() = views(R.id.item_title).map { (it as TextView).text.toString() }

    protected fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * Throws if no shown view has the id.
     */
    protected fun click(id: Int) = click(views(id).first())

    /** Presses the buy button of the product titled [title]. */
    protected fun buy(title: String) = click(
        views(R.id.product_item_card).first { card -> (card as ViewGroup).descendants().any { (it as? TextView)?.text == title } }
            .let { card -> (card as ViewGroup).descendants().first { it.id == R.id.item_purchase } }
    )

    /** From now on the store records each purchase flow, which the user cancels. */
    protected fun cancelledFlows() = mutableListOf<BillingFlowParams>().also { flows -> BillingClient.purchaseFlow = { flows += it; null } }

    /** The product of the one purchase flow the store is asked for. */
    protected fun awaitFlowProduct(flows: List<BillingFlowParams>): String {
        awaitUntil(message = "the store's purchase flow") { flows.isNotEmpty() }
        // single() fails if the store was asked for more than one flow or the flow has more than
        // one product.
        return flows.single().productDetailsParamsList.single().productDetails!!.productId
    }

    protected fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The !! fails the test if the dialog has no message view.
     */
    protected fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    protected fun string(id: Int) = page.get().getString(id)

    /** Opens the page and restores, as a guest: the server's name for the guest, "rg:<token>". */
    protected fun restoreAsAGuest(): String {
        openPage()
        awaitProducts()
        click(R.id.restore)
        // Idles inside the wait, since the toast is posted from the restore's background work.
        awaitUntil(message = "the restore") { idle(); ShadowToast.getTextOfLatestToast() == string(R.string.restore_all_success) }
        // Fails unless exactly one owner is known, which after a guest restore is that guest.
        return membershipServer.owners.keys.single()
    }

    /** The guest [rgToken] bought [product] in another store, whose receipt reached the server from there. */
    protected fun buyInAnotherStore(rgToken: String, product: String) {
        // Posted straight to the server's amazon receipt route, with the guest's token in the
        // query.
        val receipt = """{"receipt_data":{"receipts":[{"product_id":"$product","receipt_id":"amazon-1"}]}}"""
        OkHttpClient().newCall(Request.Builder().url("${membershipServer.url}/membership/v1/receipts/amazon?rg_token=$rgToken")
            .post(receipt.toRequestBody()).build()).execute().close()
    }

    protected inline fun <reified T : DialogFragment> popup(): T? {
        idle()
        // Returns a fragment of type T only while its dialog is showing, so a closed popup reads
        // as null.
        return page.get().supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.takeIf { it.dialog?.isShowing == true }
    }
}

/** The membership page of the Interactive product server (on a screen tall enough for all its rows). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ProductPageTest : MembershipPageHost<ProductActivity>(ProductActivity::class.java) {
    @Test
    fun thePageShowsTheProductsBannerAndNotices() {
        openPage()
        awaitProducts()
        // Four products in row order, each with its price below.
        assertEquals(listOf("All-access membership", "Puzzle pack 1", "Puzzle pack 2", "Puzzle pack 3"), titles())
        assertEquals(listOf("$4.99", "$1.99", "$1.99", "$2.99"), views(R.id.item_price).map { (it as TextView).text.toString() })
        assertEquals(1, views(R.id.banner_view).size)
        assertEquals(listOf("About the membership"), views(R.id.notice_title).map { (it as TextView).text.toString() })
        // The game does not run vertically.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.get().requestedOrientation)

        // A recreated page keeps one product screen.
        page.recreate()
        awaitProducts()
        assertEquals(1, page.get().supportFragmentManager.fragments.count { it is kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductFragment })
    }

    @Test
    fun aNetworkErrorShowsTheErrorViewAndRetryLoadsThePage() {
        // The server fails before the page opens, so the first product load fails.
        membershipServer.failWith = 503
        openPage()
        val error = page.get().findViewById<View>(R.id.product_network_error)
        // The error view appears only after the failed load is handled, hence the idle inside the
        // wait.
        awaitUntil(message = "the error view") { idle(); error.isShown }
        membershipServer.failWith = null
        // The failure is cleared first so the retry's load succeeds.
        click(page.get().findViewById<View>(R.id.product_page_retry))
        awaitProducts()
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun aPurchasableProductGoesThroughTheKidsLockToTheStore() {
        val flows = cancelledFlows()
        openPage()
        awaitProducts()
        buy("Puzzle pack 1")
        // The kids lock stands between the buy button and the store: no flow has been asked for
        // yet.
        assertTrue(ShadowDialog.getLatestDialog() is KidsLock)
        assertTrue(flows.isEmpty())
        answerKidsLock()
        assertEquals("kidspuzzlefun.pack1", awaitFlowProduct(flows))
        idle()
        // The cancelled flow sends no receipt, and the list still holds all four products.
        assertTrue(membershipServer.receipts.isEmpty())
        assertEquals(4, titles().size)
    }

    @Test
    fun aWarningAsksBeforeBuyingAndAnImpossibleProductIsRefused() {
        // The guest, known once the page restores, bought pack 3 in another market.
        buyInAnotherStore(restoreAsAGuest().removePrefix("rg:"), "kidspuzzlefun.pack3")
        openPage()
        awaitProducts()
        buy("Puzzle pack 3")
        // Pack 3, already owned through another store, gets a warning first; the positive button
        // goes on to the kids lock.
        assertEquals(string(R.string.subscribed_subs_but_can_purchase), message(dialog()))
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(ShadowDialog.getLatestDialog() is KidsLock)
        // The lock is dismissed without answering, so no flow starts.
        ShadowDialog.getLatestDialog().dismiss()
        buy("Puzzle pack 2")
        // Pack 2 is refused with the scheduled-for-sale message.
        assertEquals(string(R.string.scheduled_for_sale), message(dialog()))
    }

    @Test
    fun restoreShowsWhetherItWorked() {
        restoreAsAGuest()
        // The restore fails on the server even though the store now owns pack 1, and the page must
        // report it.
        membershipServer.failWith = 500
        ownInStore("kidspuzzlefun.pack1", "inapp")
        click(R.id.restore)
        awaitUntil(message = "the toast") { idle(); ShadowToast.getTextOfLatestToast() == string(R.string.restore_all_fail) }
    }

    @Test
    fun anErrorOffersRetryAndRetryStopsAfterFiveTries() {
        payInStore()
        openPage()
        awaitProducts()
        membershipServer.failWith = 500
        buy("Puzzle pack 1")
        answerKidsLock()
        // Each of five error dialogs is answered with retry; the failure after the fifth retry
        // shows the retry-over message instead.
        repeat(5) {
            awaitUntil(message = "the error dialog") { idle(); (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            assertEquals(string(R.string.membership_http_server_error), message(dialog()))
            click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        }
        awaitUntil(message = "the retry-over dialog") { idle(); (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(string(R.string.membership_http_retry_over), message(dialog()))
    }

    @Test
    fun theHiddenScreenDeletesTheGuestsItems() {
        ownInStore("kidspuzzlefun.pack1", "inapp")
        val guest = restoreAsAGuest()
        // Seven taps on the hidden area open the hidden screen.
        repeat(7) { click(R.id.hidden_area) }
        click(page.get().findViewById<View>(R.id.delete_owned_item_all))
        // The guest's entry is emptied rather than removed, so its key stays on the server.
        awaitUntil(message = "the delete") { membershipServer.owners.getValue(guest).size() == 0 }
        assertEquals(setOf(guest), membershipServer.owners.keys)

        // Leaving while the access token is fetched: an uncaught exception would end the app.
        val crashes = mutableListOf<Throwable>()
        // Collects any uncaught exception from any thread instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        page.get().findViewById<View>(R.id.access_token).performClick()
        page.pause().stop().destroy()
        // Fifty rounds of a 20 ms sleep and an idle give the token fetch time to end and post its
        // result after the page is gone.
        repeat(50) { Thread.sleep(20); idle() }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun footerLinksOpenAfterTheKidsLock() {
        openPage()
        awaitProducts()
        click(R.id.privacy)
        // Nothing starts before the kids lock is answered.
        assertEquals(null, shadowOf(page.get()).peekNextStartedActivity())
        answerKidsLock()
        assertEquals(string(R.string.privacy_tos_url), shadowOf(page.get()).nextStartedActivity.dataString)
    }

    @Test
    fun popupsNoticesAndTheHiddenScreen() {
        payInStore()
        openPage()
        awaitProducts()
        click(R.id.banner_view)
        // The banner opens the details popup, and its close button dismisses it.
        click(popup<MembershipDetailsPopupDialogFragment>()!!.requireView().findViewById(R.id.close_btn))
        assertEquals(null, popup<MembershipDetailsPopupDialogFragment>())
        click(R.id.product_item_about_differences_more)
        // The "about differences" link opens the info popup, and its OK button dismisses it.
        click(popup<MembershipInfoPopupDialogFragment>()!!.requireView().findViewById(R.id.item_info_ok))
        assertEquals(null, popup<MembershipInfoPopupDialogFragment>())

        // Notices start collapsed; tapping the title shows the description and a second tap hides
        // it.
        assertTrue(views(R.id.notice_description).isEmpty())
        click(R.id.notice_title)
        assertEquals("Renews every month until cancelled.", (views(R.id.notice_description).single() as TextView).text.toString())
        click(R.id.notice_title)
        assertTrue(views(R.id.notice_description).isEmpty())

        // A guest who subscribes is asked to log in.
        buy("All-access membership")
        answerKidsLock()
        awaitUntil(message = "the login popup") { popup<MembershipLoginPopupDialogFragment>() != null }
        // The first button of the login popup dismisses it.
        click(popup<MembershipLoginPopupDialogFragment>()!!.requireView().findViewById(R.id.item_info_button_1))
        assertEquals(null, popup<MembershipLoginPopupDialogFragment>())

        repeat(7) { click(R.id.hidden_area) }
        assertTrue(page.get().supportFragmentManager.fragments.any { it is HiddenFragment })
    }

    @Test
    fun theScreensEventsReachTheWebLog() {
        openPage()
        awaitProducts()
        buy("Puzzle pack 1")
        // Dismisses the kids lock so the next tap reaches the page.
        ShadowDialog.getLatestDialog().dismiss()
        click(R.id.notice_title)
        val events = setOf("exposed_mem", "click_product", "click_notice")
        // Each post holds a "log" array; the event names from all posts are gathered until they
        // include all three.
        awaitUntil(message = "the events") {
            idle()
            webLogServer.received.flatMap { post ->
                JSONObject(post).getJSONArray("log").let { log -> (0 until log.length()).map { log.getJSONObject(it).optString("event") } }
            }.containsAll(events)
        }
    }
}
