/*
 * Robolectric tests that drive the Pinkfong TV product activity against the stub membership server
 * that MembershipPageHost provides. Each test first opens the page and scrolls its product list
 * until titles show. It then clicks restore, buy or the hidden area and checks the dialogs,
 * toasts, kids lock, store purchase flow or receipts that follow. The page and membershipServer
 * are inherited from the host. Server settings such as failWith, and store state set by
 * buyInAnotherStore or ownInStore, must be in place before the page acts on them.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.HiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductFragment
import kr.co.sysavan.test.answerKidsLock
import kr.co.sysavan.test.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The membership page of the Pinkfong TV product server, its rows side by side. */
@RunWith(RobolectricTestRunner::class)
class PtvPageTest : MembershipPageHost<ProductActivity>(ProductActivity::class.java) {
    /**
     * Every test in the class runs against this Pinkfongtv server configuration, which replaces
     * the host's abstract choice.
     */
    override val productServer: Config.Server = Config.Server.Pinkfongtv(true)

    /** Opens the page and swipes to its products. */
    private fun openProducts() {
        // The page has to exist before swipeToProducts, because swipeToProducts reads its list
        // from page.get().
        openPage()
        swipeToProducts()
    }

    private fun swipeToProducts() {
        // Each call looks up the list again in page.get(), so after page.recreate() it finds the
        // new activity's list, not the destroyed one's.
        val list = page.get().findViewById<RecyclerView>(R.id.product_list)
        // The products may bind after the page opens, so the scroll to position 1 is retried on
        // every check until titles() returns something.
        awaitUntil(message = "the products") { list.scrollToPosition(1); titles().isNotEmpty() }
    }

    /**
     * Looks up the view on whichever activity page.get() returns at the time of the call.
     */
    private fun pageView(id: Int) = page.get().findViewById<TextView>(id)

    @Test
    fun thePageShowsTheProductsWithTheirStorePrices() {
        // Titles and prices are read in list order, so both assertions depend on All-access coming
        // before TV.
        openProducts()
        // The two lists pair up by index: "$4.99" belongs to the All-access membership and
        // "$29.99" to the TV membership.
        assertEquals(listOf("All-access membership", "TV membership"), titles())
        assertEquals(listOf("$4.99", "$29.99"), views(R.id.item_price).map { (it as TextView).text.toString() })

        // A recreated page keeps one product screen.
        page.recreate()
        // A recreated activity loads again, so the test waits for its products before it counts
        // fragments.
        swipeToProducts()
        // Exactly one is expected, because restoring the old fragment and adding a new one would
        // make two.
        assertEquals(1, page.get().supportFragmentManager.fragments.count { it is ProductFragment })
    }

    @Test
    fun aMembershipBoughtInAnotherStoreAsksBeforeBuyingItHere() {
        // The guest, known once the page restores, bought the TV membership in another store.
        openProducts()
        // Restoring is what registers the guest with the server, which gives the single owner key
        // used below.
        click(pageView(R.id.restore))
        // The toast comes after asynchronous work, so the main looper is idled on every check
        // until the success text shows.
        awaitUntil(message = "the restore") { idle(); ShadowToast.getTextOfLatestToast() == string(R.string.restore_all_success) }
        // single() fails unless the restore left exactly one owner, and the key's prefix is
        // removed before it is used as the buyer.
        buyInAnotherStore(membershipServer.owners.keys.single().removePrefix("rg:"), "kidspuzzlefun.tv.yearly")
        // The page is opened again so that it loads the purchase made in the other store.
        openProducts()
        buy("TV membership")
        // The page asks the question in a dialog and does not start a store purchase.
        assertEquals(string(R.string.different_market), message(dialog()))
    }

    @Test
    fun aPageThatCannotLoadSaysSoAndRetryLoadsIt() {
        // Every membership request gets a 500 status while failWith is set.
        membershipServer.failWith = 500
        openPage()
        // The error dialog appears after an asynchronous load, so the looper is idled until an
        // AlertDialog is showing.
        awaitUntil(message = "the error dialog") { idle(); (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(string(R.string.membership_http_server_error), message(dialog()))
        // This is cleared before the retry button is clicked, so the reload succeeds and the
        // products can appear.
        membershipServer.failWith = null
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        swipeToProducts()
    }

    @Test
    fun aPurchaseGoesThroughTheKidsLockToTheStore() {
        // Set up before the page opens, so the store flow started by the purchase is captured, and
        // awaitFlowProduct reads its product id.
        val flows = cancelledFlows()
        openProducts()
        buy("TV membership")
        // The buy click stops at the kids lock; no store flow has started yet.
        assertTrue(ShadowDialog.getLatestDialog() is KidsLock)
        // The store flow starts only once the lock has been answered.
        answerKidsLock()
        assertEquals("kidspuzzlefun.tv.yearly", awaitFlowProduct(flows))
        // The flow ends without a purchase, so nothing is sent to the membership server.
        assertTrue(membershipServer.receipts.isEmpty())
    }

    @Test
    fun aGuestLogsInFirstAndThenBuysTheAllAccessMembership() {
        val flows = cancelledFlows()
        openProducts()
        buy("All-access membership")
        // A guest cannot buy the All-access subscription, so the page asks for a login first.
        assertEquals(string(R.string.require_login_when_purchase_subs), message(dialog()))
        // Clicking the dialog's positive button starts the login flow on the page, and runFlow
        // reports whether it succeeded.
        assertTrue(runFlow({ click(dialog().getButton(DialogInterface.BUTTON_POSITIVE)) }) { page.get() }.isSuccess)
        // After login the purchase resumes without another buy click, and the kids lock appears
        // later, so the test waits for it.
        awaitUntil(message = "the kids lock") { idle(); ShadowDialog.getLatestDialog() is KidsLock }
        answerKidsLock()
        assertEquals("kidspuzzlefun.total.monthly", awaitFlowProduct(flows))
    }

    @Test
    fun restoreSyncs() {
        openProducts()
        // The store now holds the TV product as a subscription, which the restore should report to
        // the server.
        ownInStore("kidspuzzlefun.tv.yearly", "subs")
        click(pageView(R.id.restore))
        awaitUntil(message = "the toast") { idle(); ShadowToast.getTextOfLatestToast() == string(R.string.restore_all_success) }
        // The restore sends exactly one receipt, and that receipt names the owned product.
        assertTrue(membershipServer.receipts.single().contains("kidspuzzlefun.tv.yearly"))
    }

    @Test
    fun theHiddenScreenListsTheLegacyProducts() {
        openProducts()
        // Seven clicks on the hidden area open the hidden screen; the fragment check below needs
        // exactly one HiddenFragment.
        repeat(7) { click(page.get().findViewById(R.id.hidden_area)) }
        // single() also fails if the taps opened the screen twice.
        val hidden = page.get().supportFragmentManager.fragments.filterIsInstance<HiddenFragment>().single()
        // The looper is idled so the legacy list has laid out its rows before they are read.
        idle()
        val list = hidden.requireView().findViewById<RecyclerView>(R.id.legacy_list)
        // The rows are read as laid-out children, so the expected order is the adapter's order.
        assertEquals(
            listOf("pinkfongtv.ko.1month_sspromo", "pinkfongtv.ko.1year_subscription", "pinkfongtv.ko.1month.pinkfong"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        )
    }
}
