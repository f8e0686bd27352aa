/*
 * Launches an intent the caller has already built, for a result under the given request code.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Intent

internal fun showProfilePageWithLocalWebBrowserResult(act: Activity, intent: Intent, reqCode:Int) {
    act.startActivityForResult(intent, reqCode)
}
