/*
 * Builds HTTP header maps for requests. A shared default set is filled from package info, locale,
 * time zone and OS level, then copied into each Headers instance, which adds a Bearer
 * Authorization header when an access token is given. fillDefault must run before instances are
 * created, because the map is copied at construction. Later refills do not change instances that
 * already exist.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import android.os.Build
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

data class Headers(val accessToken: String? = null) {

    companion object {

        const val AUTHORIZATION = "Authorization"
        const val APP_VER = "pfm-app_ver"
        const val PKG_NAME = "pfm-app_pkg_name"
        const val LANG = "pfm-lang"
        const val COUNTRY = "pfm-country"
        const val TIMEZONE = "pfm-timezone"
        const val OS = "pfm-os"
        const val OS_VER = "pfm-os_ver"

        private val defaultHeaders = mutableMapOf<String, String>()

        fun fillDefault(pkgInfo: PackageInfo) {
            // Clearing first makes a refill replace all previous values instead of merging with
            // them.
            defaultHeaders.clear()
            defaultHeaders.putAll(arrayOf(
                APP_VER to "${pkgInfo.versionName}",
                PKG_NAME to pkgInfo.packageName,
                LANG to Locale.getDefault().language,
                COUNTRY to Locale.getDefault().country,
                TIMEZONE to "${getTimeZoneOffset()}",
                OS to "android",
                OS_VER to "${Build.VERSION.SDK_INT}"
            ))
        }

        // Offset of the default time zone from UTC, in whole hours
        private fun getTimeZoneOffset(): Int {
            val tz = TimeZone.getDefault()
            val cal = GregorianCalendar.getInstance(tz)
            // Integer division truncates, so a +5:30 offset (19,800,000 ms) gives 5, and a -3:30
            // offset gives -3.
            return tz.getOffset(cal.timeInMillis) / (3600 * 1000)
        }
    }

    val headerMap: Map<String, String>

    init {
        val map = HashMap(defaultHeaders)
        // Bearer 토큰
        if (accessToken != null) {
            map[AUTHORIZATION] = "Bearer $accessToken"
        }
        headerMap = map
    }
}
