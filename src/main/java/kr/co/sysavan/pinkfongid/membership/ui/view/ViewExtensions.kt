package kr.co.sysavan.pinkfongid.membership.ui.view

import android.app.Activity
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity

/** Widens the view's touch area by [px] on each side, through its parent. */
fun View.increaseTouchScale(px: Int) {
    val parent = parent as? View ?: return
    parent.post {
        val area = Rect()
        getHitRect(area)
        area.inset(-px, -px)
        parent.touchDelegate = TouchDelegate(area, this)
    }
}

/** A click opens the URL of [res] after the kids lock. */
fun View.onClickUrlWithKidsLock(@StringRes res: Int) = setOnClickListener {
    CustomTabWebActivity.showKidsLockAndStart(context.getString(res), context as? Activity)
}
