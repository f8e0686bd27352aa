/*
 * Drives MembershipManager as a game would, on top of MembershipHost. It covers syncs as a guest
 * and as a logged-in user, and purchases whose store flow pays, pays nothing, or is cancelled
 * while under way. It also covers the logout confirmation and the more-apps page. Results come
 * back through callbacks via answerOf, and the test server's owners and receipts show what reached
 * the server. MembershipRulesTest checks two rules on their own: the offline cache of owned items
 * expires by a date in seconds, and a product the server does not know is refused.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kr.co.sysavan.moreapps.MoreAppsNextActionData
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.closeMoreAppsPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MembershipTest : MembershipHost() {
    /**
     * Read from host on each use, so it is always the current test's activity.
     */
    private val activity: Activity get() = host.get()

    @Test
    fun initTakesTheFirstConfigAndIgnoresASecond() {
        // MembershipHost's @Before has already run init with the Interactive server. This second
        // init asks for Pinkfongtv, yet the page intent still names the interactive
        // ProductActivity.
        assertTrue(MembershipManager.isInitialized())
        MembershipManager.init(activity, Config.newBuilder().setMarket(Config.Market.Google).setServer(Config.Server.Pinkfongtv(true)).build())
        assertEquals(
            kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java.name,
            MembershipManager.getMembershipPageIntent(activity).component!!.className
        )
    }

    @Test
    fun aGuestWithNothingBoughtSyncsToNoVskusAndGetsAnRgToken() {
        assertEquals(Result.success(emptyList<String>()), sync())
        // The SDK keeps the guest's rg token and sends it with the next sync: no second guest.
        val kept = (MembershipManager.helper as MembershipHelperImpl).membershipUseCase.getRgToken()!!
        sync()
        // The server keys guests as "rg:<token>" and users as "uid:<id>"; a single key after two
        // syncs shows the second sync reused the kept token.
        assertEquals(setOf("rg:$kept"), membershipServer.owners.keys)
    }

    @Test
    fun aPaidSyncGivesTheOwnedVskusWhichHoldOffline() {
        login()
        ownInStore("kidspuzzlefun.total.monthly", "subs")
        assertEquals(Result.success(listOf("ALL")), sync())
        assertEquals(setOf("uid:1001"), membershipServer.owners.keys)
        // With the server now failing, the VSKUs still come back from what the sync stored.
        membershipServer.failWith = 503
        assertEquals(listOf("ALL"), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun aSyncAnsweredWhileTheGameReadsOnItsOwnThreadKeepsTheVskus() {
        ownInStore("kidspuzzlefun.pack1", BillingClient.ProductType.INAPP)
        // Ten rounds give the reader thread repeated chances to overlap the moment the sync's
        // answer is stored.
        repeat(10) {
            // A fresh cache each round: its expiry is unset until the sync's answer is stored.
            (MembershipManager.helper as MembershipHelperImpl).membershipUseCase.clearCache()
            val reading = AtomicBoolean(true)
            // Reads in a tight loop until reading is cleared; join then ensures the thread has
            // ended before the next round clears the cache.
            val game = thread { while (reading.get()) MembershipManager.getOwnedVSKUs() }
            assertEquals(Result.success(listOf("PACK1")), sync())
            reading.set(false)
            game.join()
            // The concurrent reads must not have left the stored items empty or expired.
            assertEquals(listOf("PACK1"), MembershipManager.getOwnedVSKUs())
        }
    }

    @Test
    fun aServerErrorEndsTheSyncWithItsState() {
        membershipServer.failWith = 500
        assertEquals(Result.error(State.ServerError), sync())
    }

    @Test
    fun anUnpaidPurchaseEndsUserCancelledWithNothingOwned() {
        // No purchase flow is set (MembershipHost's @After clears it), so the store's flow buys
        // nothing, and the SDK answers that as cancelled by the user.
        val answer = answerOf<Result<List<String>>> { callback ->
            MembershipManager.purchaseSubs(
                PurchaseParams.Google.Subs.Builder(activity).setProduct("kidspuzzlefun.total.monthly").setCallback(callback).build()
            )
        }
        assertEquals(Result.error(State.PurchaseUserCanceled), answer)
        assertTrue(membershipServer.receipts.isEmpty())
        assertEquals(emptyList<String>(), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun aGuestsPaidPurchaseIsOwnedAndReachesTheAccountAfterLogin() {
        payInStore()
        val answer = answerOf<Result<List<String>>> { callback ->
            MembershipManager.purchaseInApp(
                PurchaseParams.Google.NonConsume.Builder(activity).setProduct("kidspuzzlefun.pack1").setCallback(callback).build()
            )
        }
        assertEquals(Result.success(listOf("PACK1")), answer)
        // The receipt of the paid flow reached the server while the user was still a guest.
        assertTrue(membershipServer.receipts.single().contains("kidspuzzlefun.pack1"))
        assertEquals(listOf("PACK1"), MembershipManager.getOwnedVSKUs())
        login()
        // After login, a sync carries the guest's purchase over to the account, keyed "uid:1001"
        // below.
        assertEquals(Result.success(listOf("PACK1")), sync())
        assertEquals("kidspuzzlefun.pack1", membershipServer.owners.getValue("uid:1001").single().asJsonObject["product"].asString)
    }

    @Test
    fun withoutASubscriptionLogoutIsAtOnce() {
        login()
        // With no subscription, the callback gets Ok at once and no dialog is ever created.
        assertEquals(LogoutResult.Ok.value, answerOf { MembershipManager.showLogoutConfirmPopupIfNeed(activity, it) })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withASubscriptionTheDialogAsksFirst() {
        login()
        ownInStore("kidspuzzlefun.total.monthly", "subs")
        sync()
        // Each round asks again, idles so the dialog is shown, then answers it through the given
        // action.
        fun answerDialog(answer: (AlertDialog) -> Unit) = answerOf<Int> { callback ->
            MembershipManager.showLogoutConfirmPopupIfNeed(activity, callback)
            shadowOf(Looper.getMainLooper()).idle()
            answer(ShadowDialog.getLatestDialog() as AlertDialog)
        }
        // In this dialog the positive button and a cancel both answer Cancel; only the negative
        // button answers Ok.
        assertEquals(LogoutResult.Cancel.value, answerDialog { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        assertEquals(LogoutResult.Cancel.value, answerDialog { it.cancel() })
        assertEquals(LogoutResult.Ok.value, answerDialog { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() })
    }

    @Test
    fun cancelAllStopsAPurchaseUnderWay() {
        // The game cancels all while the user is in the store's purchase flow, which then pays.
        BillingClient.purchaseFlow = { MembershipManager.cancelAll(); listOf(ownInStore("kidspuzzlefun.total.monthly", "subs")) }
        var answers = 0
        MembershipManager.purchaseSubs(
            PurchaseParams.Google.Subs.Builder(activity).setProduct("kidspuzzlefun.total.monthly").setCallback { answers++ }.build()
        )
        // Waits for an answer that must not arrive; the timeout failure is swallowed so the count
        // can be checked.
        runCatching { awaitUntil(2_000, "an answer") { answers > 0 } }
        assertEquals(0, answers)
        assertTrue(membershipServer.receipts.isEmpty())
    }

    @Test
    fun moreAppsOpensTheMembershipPageOrCallsBackOnClose() {
        var closes = 0
        fun closeMoreApps(action: String?) {
            // 8300 is the request code the SDK must use when it starts the membership page.
            MembershipManager.showMoreApps(activity, 8300) { closes++ }
            closeMoreAppsPage(activity, action)
        }
        closeMoreApps(MoreAppsNextActionData.ACTION_OPEN_MEMBERSHIP_PAGE)
        // Closing with the membership action starts the page for a result, without calling the
        // close callback.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(8300, started.requestCode)
        assertEquals(MembershipManager.getMembershipPageIntent(activity).component, started.intent.component)
        assertEquals(0, closes)
        // Closing with no action calls back exactly once.
        closeMoreApps(null)
        assertEquals(1, closes)
    }
}

@RunWith(RobolectricTestRunner::class)
class MembershipRulesTest : MembershipHost() {
    @Test
    fun ownedItemsHeldOfflineExpire() {
        // A new cache over fresh preferences, used without the SDK.
        val cache = MembershipCacheImpl(PreferenceStorage(host.get()))
        val item = OwnedItem("kidspuzzlefun.pack1", "nc-item", listOf("PACK1"), 1, 0, 0, 0, 0, false, false, "googlemarket", "", "t", null, 0, false)
        cache.setOwnedItems(listOf(item))
        // The expiry is in seconds: now divided by 1000, plus 60, lies one minute ahead, so the
        // items are returned.
        cache.setOfflineExpiresDate(System.currentTimeMillis() / 1000 + 60)
        assertEquals(listOf(item), cache.getOwnedItems())
        // One second in the past counts as expired, and the items read back as null.
        cache.setOfflineExpiresDate(System.currentTimeMillis() / 1000 - 1)
        assertNull(cache.getOwnedItems())
        // Cleared, then an answer's expiry is stored before its items.
        cache.clear()
        cache.setOfflineExpiresDate(System.currentTimeMillis() / 1000 + 60)
        // An expiry with no items read back gives null, not an empty list.
        assertNull(cache.getOwnedItems())
    }

    @Test
    fun anUnknownProductIsAnInvalidItem() {
        val unknown = answerOf<Result<List<String>>> { callback ->
            MembershipManager.purchaseInApp(
                PurchaseParams.Google.NonConsume.Builder(host.get()).setProduct("kidspuzzlefun.unknown").setCallback(callback).build()
            )
        }
        // A product id the store or server does not know ends the purchase with InvalidItem.
        assertEquals(Result.error(State.InvalidItem), unknown)
    }
}
