/*
 * Lists browser candidates and picks one for a matcher. getAllBrowsers drops two fixed packages
 * from the library's list, keeps only Custom Tab entries on Android TV, and appends the calling
 * app; select scans that list in order.
 */
package net.openid.appauth

import android.content.Context
import android.content.pm.PackageManager

import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat

import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.BrowserSelector

object BrowserSelectorForAvoidBug {
    fun getLocalBrowserDescriptor(context: Context): BrowserDescriptor {
        val manager = context.packageManager
        val packageName = context.packageName
        // Signatures are requested because the descriptor is built from this package info; false
        // marks it as not using Custom Tabs.
        val info = manager.getPackageInfoCompat(packageName, PackageManager.GET_SIGNATURES)
        return BrowserDescriptor(info, false)
    }

    @JvmStatic
    fun getAllBrowsers(context: Context): List<BrowserDescriptor> {
        val all = BrowserSelector.getAllBrowsers(context).filter {
            it.packageName !in setOf(
                "org.chromium.webview_shell",
                "com.google.android.tv.frameworkpackagestubs",
            )
        }.run {
            if (SSCoreUtils.isRunningOnAndroidTV) {
                // TV 环境，过滤掉不支持 CustomTab 的浏览器
                this.filter { it.useCustomTab }
            } else {
                this
            }
        }
        // The app's own descriptor is always last, so a matching browser ahead of it is preferred
        // by select.
        return all + listOf(getLocalBrowserDescriptor(context))
    }

    @JvmStatic
    fun select(context: Context, browserMatcher: BrowserMatcher): BrowserDescriptor? {
        var nonCustomTabMatch: BrowserDescriptor? = null
        // Returns the first matching Custom Tab browser; otherwise the first matching plain
        // browser, or null when nothing matches.
        for (descriptor in getAllBrowsers(context)) {
            if (!browserMatcher.matches(descriptor)) {
                continue
            }
            if (descriptor.useCustomTab) {
                return descriptor
            }
            if (nonCustomTabMatch == null) {
                nonCustomTabMatch = descriptor
            }
        }
        return nonCustomTabMatch
    }
}
