package kr.co.sysavan.pinkfongid.membership.ui.view

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity

/** A click opens the URL of [res] after the kids lock. */
fun View.onClickUrlWithKidsLock(@StringRes res: Int) = setOnClickListener {
    CustomTabWebActivity.showKidsLockAndStart(context.getString(res), context as? Activity)
}
