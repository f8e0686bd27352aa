package kr.co.sysavan.pinkfongid

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 핑크퐁 계정 프로필 화면을 보여줍니다.(WebView 대신 기본 로컬 웹브라우저로 실행)
 * @param act 호출할 Activity
 * @param reqcode 호출 request코드
 */
suspend fun showProfilePageWithLocalWebBrowserBody(act: Activity, reqcode: Int) {
    // The token is fetched in the caller's coroutine context; only starting the activity is
    // switched to the main thread.
    val accessToken = PinkfongID.fetchAccessToken().accessToken
    val intent = PinkfongID.getShowProfilePageIntent(accessToken, true)
    withContext(Dispatchers.Main) {
        act.startActivityForResult(intent, reqcode)
    }
}
