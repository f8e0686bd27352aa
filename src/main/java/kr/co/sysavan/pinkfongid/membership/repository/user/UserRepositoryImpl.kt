/*
 * Wraps UserRemote for the use cases: it answers the login state, turns a token fetch into a
 * Result, and starts login or logout on the remote.
 */
package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote

class UserRepositoryImpl(private val userRemote: UserRemote) : UserRepository {
    override fun isLoggedIn() = userRemote.isAuthorized()

    override suspend fun refreshToken(extraParams: Map<String, String>?): Result<String?> {
        // A guest has no token to refresh; the page is then asked for without one.
        if (!isLoggedIn()) return Result.success(null)
        val result = userRemote.fetchAccessToken(extraParams)
        // Any failed fetch becomes HttpRequestUnauthorized, whatever reason the remote had.
        return if (result.isSuccess) Result.success(result.accessToken) else Result.error(State.HttpRequestUnauthorized)
    }

    override suspend fun logout(extraParams: Map<String, String>?): Boolean {
        userRemote.logout()
        // Success is judged by asking the login state again after logout.
        return !isLoggedIn()
    }

    override suspend fun <T : Request> login(request: T) {
        // Any other request type throws IllegalArgumentException.
        require(request is LoginRequest)
        userRemote.login(request.activity, request.requestCode)
    }
}
