package kr.co.sysavan.pinkfongid

import android.app.Activity

/**
 * Passes an extra true; otherwise identical to loginWithActivity.
 */
internal fun loginWithLocalWebBrowser(act: Activity, reqcode: Int) {
    PinkfongID.doLoginWithActivityForResult(act, false, reqcode, true)
}
