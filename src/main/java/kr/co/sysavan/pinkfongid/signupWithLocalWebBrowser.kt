package kr.co.sysavan.pinkfongid

import android.app.Activity

/**
 * 새로운 핑크퐁ID를 생성할 화면을 보여줍니다.(WebView 대신 기본 로컬 웹브라우저를 사용하도록 호출)
 * @param act 호출할 Activity
 * @param reqcode 호출 request코드
 */
fun signupWithLocalWebBrowserBody(act: Activity, reqcode: Int) {
    // Same as signup, plus a trailing true for the local browser.
    PinkfongID.doLoginWithActivityForResult(act, true, reqcode, true)
}
