/*
 * Drives PIDWrapper as the game does and reads each result from the messages UnityPlayer kept.
 * received waits for the next message with a given method, checks its game object and identifier,
 * and drops every message with that method. Calls that open a screen, such as login, membership
 * and more apps, get that activity through wrapperScreen, and login flows also complete sign-in
 * through loginThroughTheWrapper. Each test starts from initMembership, which clears the messages
 * and sets the SDK up.
 */
package kr.co.sysavan.unitywrapper

import android.app.Activity
import com.unity3d.player.UnityPlayer
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.test.answerKidsLock
import kr.co.sysavan.test.closeMoreAppsPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The game's calls on PIDWrapper, and what the game receives through UnitySendMessage. */
@RunWith(RobolectricTestRunner::class)
class PIDWrapperTest : GameHost() {
    @Test
    fun loginAndSignUpDeliverASuccessWithAToken() {
        // The lambda makes the wrapper call; loginThroughTheWrapper then opens the screen it
        // started and signs in on it.
        loginThroughTheWrapper({ PIDWrapper.login(game, "login") })
        val login = received(CallbackPayload.METHOD_MESSAGE, "login").getJSONObject("payload")
        assertTrue(login.getBoolean("isSuccess"))
        assertTrue(login.getString("accessToken").isNotEmpty())
        loginThroughTheWrapper({ PIDWrapper.signup(game, "signup") })
        assertTrue(received(CallbackPayload.METHOD_MESSAGE, "signup").getJSONObject("payload").getBoolean("isSuccess"))
        // Sign-up goes through the same sign-in page as login; the last page the server served
        // carried go_signup set to true.
        assertEquals("true", server.loginPages.last()["go_signup"])
    }

    @Test
    fun logoutDeliversSuccess() {
        login()
        PIDWrapper.logout(game, "logout")
        assertTrue(received(CallbackPayload.METHOD_MESSAGE, "logout").getJSONObject("payload").getBoolean("isSuccess"))
        // After logout the SDK no longer reports an authorized user.
        assertFalse(PinkfongID.isAuthorized())
    }

    @Test
    fun userInfoAndFreshTokensDeliverTheirResults() {
        login()
        PIDWrapper.fetchUserInfo(game, "info")
        assertTrue(received(CallbackPayload.METHOD_MESSAGE, "info").getJSONObject("payload").getBoolean("isSuccess"))
        PIDWrapper.performActionWithFreshTokens(game, "tokens", true)
        val tokens = received(CallbackPayload.METHOD_MESSAGE, "tokens").getJSONObject("payload")
        assertTrue(tokens.getBoolean("isSuccess"))
        assertTrue(tokens.getString("accessToken").isNotEmpty())
        // The token goes to the game alone, not to the device log.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().none { it.msg.contains(tokens.getString("accessToken")) })
    }

    @Test
    fun closingTheMembershipPageDeliversThePurchaseSync() {
        PIDWrapper.startMembershipPage(game)
        val screen = wrapperScreen()
        val page = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MembershipManager.getMembershipPageIntent(game).component, page.intent.component)
        // Returning RESULT_OK to the wrapper screen stands for the membership page closing. The
        // screen then sends a purchase sync with no identifier and finishes.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null)
        received(CallbackPayload.METHOD_PURCHASE_SYNC, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun vskusAndSyncDeliverTheOwnedItemsTheEmptyListOrTheErrorCode() {
        PIDWrapper.getVSKUS(game, "vskus")
        // Nothing is owned yet, so the payload is an empty array.
        assertEquals(0, received(CallbackPayload.METHOD_OWNED_ITEM, "vskus").getJSONArray("payload").length())
        ownInStore("kidspuzzlefun.pack1", "inapp")
        PIDWrapper.syncSDK(game, "sync")
        assertEquals("PACK1", received(CallbackPayload.METHOD_OWNED_ITEM, "sync").getJSONArray("payload").getString(0))
        PIDWrapper.getVSKUS(game, "vskus")
        // After the sync, getVSKUS returns the same item without syncing again.
        assertEquals("PACK1", received(CallbackPayload.METHOD_OWNED_ITEM, "vskus").getJSONArray("payload").getString(0))
        // With the membership server failing, the sync reports its status code, 500, as an error
        // instead of a list.
        membershipServer.failWith = 500
        ownInStore("kidspuzzlefun.total.monthly", "subs")
        PIDWrapper.syncSDK(game, "sync")
        assertEquals(500, received(CallbackPayload.METHOD_OWNED_ITEM_ERROR, "sync").getJSONObject("payload").getInt("code"))
    }

    @Test
    fun theKidsLockDeliversTrueOnSuccessOnly() {
        PIDWrapper.showKidsLock(game, "lock")
        idle()
        answerKidsLock()
        assertTrue(received(CallbackPayload.METHOD_KIDSLOCK, "lock").getJSONObject("payload").getBoolean("result"))
        PIDWrapper.showKidsLock(game, "lock")
        idle()
        // Cancelling the lock sends no message at all, so a false result never reaches the game.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertTrue(UnityPlayer.messages.isEmpty())
    }

    @Test
    fun theLogoutPopupDeliversItsStatus() {
        PIDWrapper.showLogoutConfirmPopupIfNeed(game, "popup")
        // No one has logged in during this test, and the popup reports status 0.
        assertEquals(0, received(CallbackPayload.METHOD_STATUS_RESULT, "popup").getJSONObject("payload").getInt("status"))
    }

    @Test
    fun moreAppsClosesItsScreenWhenThePageCloses() {
        PIDWrapper.moveMoreApps(game)
        val screen = wrapperScreen()
        closeMoreAppsPage(screen, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theTestCallbackAlternatesError200AndEmpty() {
        PIDWrapper.checkTestCallback(game, "test")
        // The first call gives error code 200 and the second an empty list, so these checks depend
        // on the order of the calls.
        assertEquals(200, received(CallbackPayload.METHOD_OWNED_ITEM_ERROR, "test").getJSONObject("payload").getInt("code"))
        PIDWrapper.checkTestCallback(game, "test")
        assertEquals(0, received(CallbackPayload.METHOD_OWNED_ITEM, "test").getJSONArray("payload").length())
    }
}
