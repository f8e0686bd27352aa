package kr.co.sysavan.sscore.ktx

import android.app.Activity
import android.app.Dialog
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import kr.co.sysavan.sscore.SSCoreUtils

/**
 * Shows the dialog without bringing the system bars back: its window is not focusable while it is
 * shown, and takes the activity's system UI state, or immersive sticky mode without an activity.
 * @param show shows the dialog; a dialog that overrides show() passes its super call
 */
fun Dialog.showWithCurrentSystemUI(activity: Activity?, show: () -> Unit = { this.show() }) {
    val dialogWindow = window ?: return show()
    dialogWindow.addFlags(FLAG_NOT_FOCUSABLE)
    val activityWindow = activity?.window
    if (activityWindow != null) {
        @Suppress("DEPRECATION")
        dialogWindow.decorView.systemUiVisibility = activityWindow.decorView.systemUiVisibility
    } else {
        SSCoreUtils.useImmersiveStickyMode(dialogWindow)
    }
    show()
    // Cleared after show(), so the dialog gets key input focus again.
    dialogWindow.clearFlags(FLAG_NOT_FOCUSABLE)
}
