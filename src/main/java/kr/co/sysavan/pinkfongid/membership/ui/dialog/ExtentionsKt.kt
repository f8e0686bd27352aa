package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.sscore.SSCoreUtils

fun AlertDialog.showAndHideSystemUI() {
    val dialogWindow = window
    if (dialogWindow != null) {
        // non-focusable 하게 해서 show() 를 하더라도 시스템 UI 가 눈에 띄지 않게 한다
        dialogWindow.addFlags(FLAG_NOT_FOCUSABLE)
        SSCoreUtils.useImmersiveStickyMode(dialogWindow)
        show()
        // The flag is cleared only after show(), so the dialog appears non-focusable but then gets
        // key input focus again.
        dialogWindow.clearFlags(FLAG_NOT_FOCUSABLE)
    } else {
        show()
    }
}
