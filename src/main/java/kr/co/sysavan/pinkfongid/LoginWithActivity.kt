/*
 * Starts activity login with false and leaves out the fourth argument that the local-browser
 * variant sets to true.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity

internal fun loginBody(act: Activity, reqcode: Int) {
    PinkfongID.doLoginWithActivityForResult(act, false, reqcode)
}
