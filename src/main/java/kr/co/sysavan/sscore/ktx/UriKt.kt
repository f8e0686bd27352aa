/*
 * Checks whether a URI can be opened by some app, by a given app or by this app itself, and starts
 * it. All of this goes through an ACTION_VIEW intent resolved against the application context from
 * SSShared. Each function catches every Throwable and returns false instead of throwing, and only
 * launch logs the error.
 */
package kr.co.sysavan.sscore.ktx

import android.content.Intent
import android.net.Uri

import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

/**
 * @param pkgName pkgName ""の場合、何らかのアプリがあれば実行可能と判断する
 * @return pkgName=""の場合はこのURIを実行できるアプリがあれば実行可能と判定。指定された場合はそのアプリが有れば実行可能と判定する
 */
fun Uri.isLaunchable(pkgName: String = ""): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_VIEW, this)
        val resolve = SSShared.appctx.packageManager.queryIntentActivities(intent, 0)
        if (pkgName.isBlank()) resolve.isNotEmpty() else resolve.any { it.activityInfo.packageName == pkgName }
    } catch (t: Throwable) {
        false
    }
}

/**
 * 自アプリで処理されるURIかを判定する
 */
fun Uri.isMyUrlScheme(): Boolean {
    return try {
        val myPkgName = SSShared.appctx.packageName
        val intent = Intent(Intent.ACTION_VIEW, this)
        intent.setPackage(myPkgName)
        val resolve = SSShared.appctx.packageManager.queryIntentActivities(intent, 0)
        resolve.any { it.activityInfo.packageName == myPkgName }
    } catch (t: Throwable) {
        false
    }
}

/**
 * @param additionalFlags Intentに追加するフラグ
 * @return 成功した場合true
 */
fun Uri.launch(
    /** intent.setPackageを行う */
    pkgName: String = "",
    addClearTopSingleTop: Boolean = false,
    additionalFlags: Int = 0,
): Boolean {
    return try {
        // With a blank URI and a non-blank pkgName, the package's launcher intent is used instead,
        // switched to ACTION_MAIN. The !! throws when no such intent exists, and the catch then
        // returns false.
        val x =
            if (this.toString().isNotBlank() || pkgName.isBlank())
                Intent(Intent.ACTION_VIEW, this).apply { if (pkgName.isNotBlank()) setPackage(pkgName) }
            else
                SSShared.appctx.packageManager.getLaunchIntentForPackage(pkgName)!!.apply { this.action = Intent.ACTION_MAIN }
        if (addClearTopSingleTop) {
            x.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        x.addFlags(additionalFlags)
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        SSShared.appctx.startActivity(x)
        true
    } catch (t: Throwable) {
        SSLogger.getLogger { it.error("Uri.launch failed", t) }
        false
    }
}
