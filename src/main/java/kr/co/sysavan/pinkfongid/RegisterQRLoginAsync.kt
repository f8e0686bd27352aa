/*
 * Registers a QR login, then passes the result to the callback on the main dispatcher, as the poll
 * helper does.
 */
package kr.co.sysavan.pinkfongid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerQRLoginAsyncBody(callback: PinkfongID.QRLoginRegisterAsyncCallback) {
    val res = PinkfongID.registerQRLogin()
    withContext(Dispatchers.Main) {
        callback.onComplete(res)
    }
}
