package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSToast

object Common {
    fun logDebug(tag: String, message: String) = SSLogger.getLogger(tag).debug(message)
}

/** Callable from any thread, as some callbacks run off the main one. */
fun Context.toast(text: String) = SSToast.showShort(text)

fun Context.toast(@StringRes message: Int) = SSToast.showShort(getString(message))

@JvmName("toastIn")
fun toast(context: Context, message: String) = context.toast(message)

fun Context.getString(@StringRes resId: Int): String = resources.getString(resId)

@JvmName("getStringOf")
fun getString(context: Context, @StringRes resId: Int): String = context.getString(resId)

/** [dp] in pixels on this device. */
fun toDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

val PinkfongID.isLoggedIn: Boolean
    get() = isAuthorized()

/** The request codes of the membership screens' login; below 0x10000 and apart from 8224. */
enum class RequestCode(val code: Int) {
    Login(8225),
    LoginAndPurchase(8226),
}
