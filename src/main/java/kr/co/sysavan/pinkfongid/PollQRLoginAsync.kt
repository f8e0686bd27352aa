/*
 * Runs one QR login poll in the calling coroutine, then switches to the main dispatcher so the
 * callback can touch the UI.
 */
package kr.co.sysavan.pinkfongid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pollQRLoginAsyncBody(info: PinkfongID.QRLoginInfo, callback: PinkfongID.QRLoginAsyncCallback) {
    val res = PinkfongID.pollQRLogin(info)
    withContext(Dispatchers.Main) {
        callback.onComplete(res)
    }
}
