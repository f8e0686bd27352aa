/*
 * Wraps PackageManager.getPackageInfo so callers pass Int flags on every API level. On TIRAMISU
 * and above the flags become PackageInfoFlags, and below that the deprecated Int overload is used.
 * Context.packageInfo queries the app's own package with no flags.
 */
package kr.co.sysavan.sscore.ktx

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * [PackageManager.getPackageInfo]
 */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
}

/**
 * This app's own [PackageInfo].
 */
val Context.packageInfo: PackageInfo
    get() = packageManager.getPackageInfoCompat(packageName, 0)
