package kr.co.sysavan.pinkfongid

import android.app.Activity

/**
 * 새로운 핑크퐁ID를 생성할 화면을 보여줍니다.
 * @param act 호출할 Activity
 * @param reqcode 호출 request코드
 */
fun signupBody(act: Activity, reqcode: Int) {
    // Reuses the login flow; the true argument is what makes this sign-up.
    PinkfongID.doLoginWithActivityForResult(act, true, reqcode)
}
