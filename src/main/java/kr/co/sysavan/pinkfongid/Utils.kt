/*
 * Holds small helpers for the sign-in flow. It decodes one JWT segment into JSON and wipes the
 * shared WebView cookie store. It derives UTM source and medium strings from a package name. It
 * also provides an activity that closes at once with a cancelled result.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

object Utils {
    @JvmStatic
    fun parseJwtSection(section: String): JSONObject {
        // Decodes URL-safe Base64 and then UTF-8 text; input that is not a JSON object throws.
        return JSONObject(Base64.decode(section, Base64.URL_SAFE).decodeToString())
    }

    fun clearCookies(activity: Activity, url: String) {
        // 저장된 모든 쿠키를 지운다
        val cookieManager = CookieManager.getInstance()
        // Passing null callbacks means no completion notice is received; flush then persists the
        // emptied store.
        cookieManager.removeAllCookies(null)
        cookieManager.removeSessionCookies(null)
        cookieManager.flush()
    }

    @JvmStatic
    fun getUTMSource(pkgname: String): String {
        var pkgname = pkgname
        val prefixes = arrayOf(
            "ssbooks.com",
            "com.ssbooks.",
            "sysavan.co.kr",
            "kr.co.sysavan.",
            "kr.co.smartsudy."
        )
        // Only the first matching prefix is stripped, so list order matters.
        // "kr.co.sysavan.foo_android_googleplay" gives "foo".
        for (k in prefixes) {
            if (pkgname.startsWith(k)) {
                pkgname = pkgname.substring(k.length)
                break
            }
        }
        // Cuts at the first "_android", so the store suffix and everything after it are dropped.
        val p = pkgname.indexOf("_android")
        if (-1 != p) {
            pkgname = pkgname.substring(0, p)
        }
        return pkgname
    }

    @JvmStatic
    fun getUTMMedium(pkgname: String): String {
        // For example, a package containing "googleplay" gives "app_googleplay", and one with no
        // store marker gives "app_androidUnknown".
        val mark = if (pkgname.contains("googlemarket") || pkgname.contains("googleplay")) {
            "googleplay"
        } else {
            if (pkgname.contains("amazon")) "amazon" else "androidUnknown"
        }
        return "app_${mark}"
    }


    class TempFailAcitivty : AppCompatActivity() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The caller always receives RESULT_CANCELED, with no result data.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
