package kr.co.sysavan.test

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreAppsView
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import wendu.dsbridge.clone.DWebView

/**
 * Creates the manifest's content providers, as Android does when it starts the app's process
 * (Robolectric does not): androidx.startup's provider runs the initializers.
 */
fun startApplication(): Application {
    val app = RuntimeEnvironment.getApplication()
    // Android names the main process after the package; WorkManager schedules only in that process.
    app.applicationInfo.processName = app.packageName
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        .orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    return app
}

/**
 * Runs the main looper until [condition] holds: work on other threads posts back to it.
 */
fun awaitUntil(timeoutMillis: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $message")
        Thread.sleep(20)
    }
}

/** Gives the default network validated internet, as SSNetworkState requires, through a [vpn] or not. */
fun connectNetwork(vpn: Boolean = false) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        // A new NetworkCapabilities holds NOT_VPN.
        if (vpn) shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Sets an application meta-data value, as the manifest would, before the app starts. */
fun setMetaData(key: String, value: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString(key, value)
}

/** Calls a page's JavaScript API as the page does, through DSBridge's `_dsbridge.call`. */
fun callPage(webView: DWebView, method: String, arg: Any?): JSONObject {
    val bridge = shadowOf(webView).getJavascriptInterface("_dsbridge")
    val answer = bridge.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
        .invoke(bridge, method, JSONObject().put("data", arg ?: JSONObject.NULL).toString()) as String
    shadowOf(Looper.getMainLooper()).idle()
    return JSONObject(answer)
}

/** Answers the kids lock on screen rightly, as a parent does. */
fun answerKidsLock() {
    val lock = ShadowDialog.getLatestDialog() as KidsLock
    val sum = lock.findViewById<TextView>(kr.co.sysavan.kidslock.R.id.operand_left)!!.text.toString().toInt() +
        lock.findViewById<TextView>(kr.co.sysavan.kidslock.R.id.operand_right)!!.text.toString().toInt()
    val digits = kr.co.sysavan.kidslock.R.id::class.java.getField("num$sum").getInt(null)
    lock.findViewById<TextView>(digits)!!.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Closes the more-apps page shown over [activity] as the page does, handing on [action]. */
fun closeMoreAppsPage(activity: Activity, action: String?) {
    shadowOf(Looper.getMainLooper()).idle()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val view = (0 until content.childCount).map(content::getChildAt).filterIsInstance<MoreAppsView>().single()
    val webView = view.findViewById<DWebView>(kr.co.sysavan.moreapps.R.id.dwebview)!!
    shadowOf(webView).webViewClient.onPageStarted(webView, view.startUrl, null)
    callPage(webView, "closePage", action)
}
