package kr.co.sysavan.pinkfongid

import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.installSibling
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest : PinkfongIDHost() {
    /** Runs an async call of the SDK and waits for its callback on the main thread. */
    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        awaitUntil(message = "the callback") { result != null }
        return result!!
    }

    @Test
    fun theProfilePageOpensWithTheToken() {
        login()
        PinkfongID.showProfilePage(host.get(), 102)
        awaitUntil(message = "the profile page") { shadowOf(host.get()).peekNextStartedActivityForResult() != null }
        val page = shadowOf(host.get()).nextStartedActivityForResult
        assertEquals(102, page.requestCode)
        val uri = page.intent.data!!
        // The profile page goes through the server's androidproxy path, ends in /profile and
        // carries the current access token as its "token" parameter.
        assertTrue(uri.toString().startsWith(server.url + "/androidproxy/"))
        assertTrue(uri.path!!.endsWith("/profile"))
        assertEquals(PinkfongID.authState.accessToken, uri.getQueryParameter("token"))
    }

    @Test
    fun aForcedFetchRefreshesTheTokenAndARefusedRefreshLogsOut() {
        login()
        val before = PinkfongID.authState.accessToken
        // Passing true forces a refresh, so the access token differs from the one the login gave.
        val refreshed = await<PinkfongID.FetchAccessTokenResult> { done -> PinkfongID.fetchAccessTokenAsync(true, null) { done(it) } }
        assertTrue(refreshed.isSuccess)
        assertNotEquals(before, refreshed.accessToken)
        // A refresh answered without a new refresh token keeps the shared one.
        val refreshToken = PinkfongID.refreshToken
        server.issueRefreshTokens = false
        assertTrue(await<PinkfongID.FetchAccessTokenResult> { done -> PinkfongID.fetchAccessTokenAsync(true, null) { done(it) } }.isSuccess)
        // Read from the share provider, the refresh token that was stored before is still there.
        assertEquals(refreshToken, PIDAuthStateShareProvider.getSharedValues().getAsString("REFRESH_TOKEN"))

        // Once the server refuses the refresh token, a forced fetch fails and the SDK drops the
        // login: it is no longer authorized and userID is 0.
        server.revokeRefreshTokens()
        val refused = await<PinkfongID.FetchAccessTokenResult> { done -> PinkfongID.fetchAccessTokenAsync(true, null) { done(it) } }
        assertFalse(refused.isSuccess)
        assertFalse(PinkfongID.isAuthorized())
        assertEquals(0L, PinkfongID.userID)
    }

    @Test
    fun userInfoIsTheServersJson() {
        login()
        val info = await<PinkfongID.FetchUserInfoResult> { done ->
            PinkfongID.fetchUserInfoAsync(object : PinkfongID.FetchUserInfoAsyncCallback {
                override fun onFetchUserInfoAsyncComplete(result: PinkfongID.FetchUserInfoResult) = done(result)
            })
        }
        assertTrue(info.isSuccess)
        assertEquals(1001L, JSONObject(info.rawJson!!).getLong("user_id"))
    }

    @Test
    fun logoutClearsTheLoginHereAndForSiblingsAndCallsTheServer() {
        // A sibling app with the same signature and a provider for the share action; the login's
        // refresh token is copied to it.
        val sibling = installSibling("kr.co.sysavan.other", OUR_SIGNATURE, emptyMap(), "kr.co.sysavan.action.PIDASSP", ".pidassp")
        login()
        assertEquals(PinkfongID.refreshToken, sibling.values["REFRESH_TOKEN"])
        val refreshToken = PinkfongID.refreshToken

        await<Unit> { done ->
            PinkfongID.logoutAsync(true, object : PinkfongID.LogoutAsyncCallBack {
                override fun onLogoutAsyncComplete() = done(Unit)
            })
        }
        assertFalse(PinkfongID.isAuthorized())
        assertEquals("", PinkfongID.userEmail)
        assertEquals("", sibling.values["REFRESH_TOKEN"])
        // single() also checks that exactly one logout reached the server, carrying the refresh
        // token of the ended login.
        assertEquals(refreshToken, server.logouts.single()["refresh_token"])
    }
}
