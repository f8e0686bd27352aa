package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The login of the membership pages. */
interface UserRepository {
    fun isLoggedIn(): Boolean

    /** A fresh access token; Success(null) for a guest. */
    suspend fun refreshToken(extraParams: Map<String, String>?): Result<String?>

    suspend fun logout(extraParams: Map<String, String>?): Boolean

    suspend fun <T : Request> login(request: T)
}
