/*
 * Fetches an access token and builds the profile-page intent from it. Only the
 * startActivityForResult call runs on the main dispatcher.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showProfilePageBody(act: Activity, reqcode: Int) {
    val accessToken = PinkfongID.fetchAccessToken().accessToken
    val intent = PinkfongID.getShowProfilePageIntent(accessToken)
    withContext(Dispatchers.Main) {
        act.startActivityForResult(intent, reqcode)
    }
}
