package kr.co.sysavan.pinkfongid

import android.app.Activity

/**
 * Passes an extra true; otherwise identical to loginBody.
 */
internal fun loginWithLocalWebBrowserBody(act: Activity, reqcode: Int) {
    PinkfongID.doLoginWithActivityForResult(act, false, reqcode, true)
}
