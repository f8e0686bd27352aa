/*
 * Shows short or long toasts from any thread. The text is resolved on the caller's thread, and the
 * toast is posted to the main thread through SSShared.applicationScope, so SSShared.initialize
 * must have run.
 */
package kr.co.sysavan.sscore

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SSToast {
    fun showShort(resId: Int) {
        val text = SSShared.appctx.getString(resId)
        showShort(text)
    }

    fun showShort(text: String) {
        SSShared.applicationScope.launch(Dispatchers.Main) {
            Toast.makeText(SSShared.appctx, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun showLong(resId: Int) {
        val text = SSShared.appctx.getString(resId)
        showLong(text)
    }

    fun showLong(text: String) {
        SSShared.applicationScope.launch(Dispatchers.Main) {
            Toast.makeText(SSShared.appctx, text, Toast.LENGTH_LONG).show()
        }
    }
}
