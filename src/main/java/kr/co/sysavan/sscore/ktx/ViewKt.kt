package kr.co.sysavan.sscore.ktx

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 1秒以内の複数回のクリックを1回のみイベントを実施する */
fun View.setOnSafeClickListener(onClick: (View) -> Unit) {
    // Each listener keeps its own timestamp. Starting at 0 lets the first click through.
    var lastClickTime = 0L
    setOnClickListener {
        val clickTime = System.currentTimeMillis()
        // Ignored clicks don't reset the window, which counts from the last accepted click.
        if (clickTime - lastClickTime > 1000L) {
            lastClickTime = clickTime
            onClick(this)
        }
    }
}

/** [setOnSafeClickListener]の本文をCoroutineで起動する */
fun View.setOnSafeClickListener(scope: CoroutineScope, onClick: suspend (View) -> Unit) {
    setOnSafeClickListener {
        // Only the start is debounced. A slow onClick can overlap one launched a second later.
        scope.launch { onClick(this@setOnSafeClickListener) }
    }
}

/**
 * 自身=Viewを親から取り除く
 */
@Suppress("unused")
fun View.removeSelfFromParent() {
    val v = this.parent
    (v as? ViewGroup)?.removeView(this)
}

/**
 * Grows the view's touch area by [px] on each side, through a TouchDelegate on its parent once the
 * view is laid out.
 */
fun View.increaseTouchScale(px: Int) {
    val parentView = parent as? View ?: return
    parentView.post {
        val area = Rect()
        getHitRect(area)
        area.inset(-px, -px)
        parentView.touchDelegate = TouchDelegate(area, this)
    }
}
