/*
 * Puts the login SDK behind an interface: UserRemoteImpl forwards each call to the PinkfongID
 * instance it is given, passing extraParams on as the refresh token's additional parameters, so
 * the membership layers can be given another UserRemote in its place.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import android.app.Activity
import kr.co.sysavan.pinkfongid.PinkfongID

/** The login SDK as the membership layers use it. */
interface UserRemote {
    fun isAuthorized(): Boolean
    suspend fun fetchAccessToken(extraParams: Map<String, String>?): PinkfongID.FetchAccessTokenResult
    suspend fun logout()
    fun login(activity: Activity, requestCode: Int)
}

class UserRemoteImpl(private val pinkfongId: PinkfongID) : UserRemote {
    override fun isAuthorized() = pinkfongId.isAuthorized()

    override suspend fun fetchAccessToken(extraParams: Map<String, String>?) =
        pinkfongId.fetchAccessToken(refreshTokenAdditionalParams = extraParams)

    override suspend fun logout() = pinkfongId.logout()

    override fun login(activity: Activity, requestCode: Int) = pinkfongId.login(activity, requestCode)
}
