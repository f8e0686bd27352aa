package kr.co.sysavan.pinkfongid

import android.app.Activity

/**
 * Same call as loginWithLocalWebBrowser, minus its trailing true argument.
 */
internal fun loginWithActivity(act: Activity, reqcode: Int) {
    PinkfongID.doLoginWithActivityForResult(act, false, reqcode)
}
