/*
 * Opens a URL in a Custom Tab, using the given activity or else the current one from
 * SSActivityLifeCycle, and returns quietly when neither exists. The tab is launched either
 * straight from the caller or through this activity, which reads the URL from its intent, passes
 * it to the same launcher and finishes at once. showKidsLockAndStart puts a KidsLock step first
 * and calls start only from its onSuccess callback, without the middle activity.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.launch

class CustomTabWebActivity : AppCompatActivity() {
    companion object {
        private const val chrome = "com.android.chrome"

        fun showKidsLockAndStart(url: String, activity: Activity? = null) {
            val act = activity ?: SSActivityLifeCycle.currentActivity ?: return
            KidsLock(
                _context = act,
                onSuccess = {
                    start(url, act)
                },
            ).show()
        }

        /**
         * With useMiddleActivity the URL travels as the "url" extra, which only onCreate reads;
         * otherwise the tab is launched directly from act.
         */
        fun start(url: String, activity: Activity? = null, useMiddleActivity: Boolean = false) {
            val act = activity ?: SSActivityLifeCycle.currentActivity ?: return
            if (useMiddleActivity) {
                val intent = Intent(act, CustomTabWebActivity::class.java)
                intent.putExtra("url", url)
                act.startActivity(intent)
            } else {
                launchCustomTabWeb(url, act)
            }
        }

        // Prefers Chrome when installed; falls back to a plain launch if the custom tab fails.
        private fun launchCustomTabWeb(url: String, activity: Activity) =
            CustomTabsIntent
                .Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build()
                .apply {
                    // The Chrome check goes through the application context's package manager;
                    // when it fails the package stays unset, so the system picks the handler.
                    val packageName = if (SSShared.appctx.packageManager.getLaunchIntentForPackage(chrome) != null) {
                        chrome
                    } else {
                        null
                    }
                    packageName?.let {
                        intent.setPackage(it)
                    }
                }
                .runCatching {
                    launchUrl(
                        /* context = */ activity,
                        /* url = */ Uri.parse(url),
                    )
                }.apply {
                    // A failure of launchUrl falls back to Uri.launch(), and a failure there is
                    // swallowed as well, so the caller never sees an exception.
                    if (exceptionOrNull() != null) {
                        runCatching { Uri.parse(url).launch() }
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("url")?.let {
            launchCustomTabWeb(it, this)
        }
        // Finishes even when the extra is missing, so this activity never stays on screen.
        finish()
    }
}
