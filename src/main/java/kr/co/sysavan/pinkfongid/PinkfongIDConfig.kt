/*
 * Builds the set of server addresses that an AppAuth sign-in flow and a device-connect flow use.
 * The companion factories read optional base addresses from the app's manifest meta-data and fall
 * back to production or test constants. The constructor then derives each endpoint by appending a
 * fixed path. The login and profile paths embed the app's package name, and the redirect path
 * embeds a required manifest value. authConfig wraps the current auth and token URIs for AppAuth,
 * so it reflects later changes to those vars.
 */
package kr.co.sysavan.pinkfongid

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

import kr.co.sysavan.sscore.SSCoreUtils

import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.browser.BrowserMatcher

class PinkfongIDConfig {
    private val packageName: String

    val clientId = "YOUR_CLIENT_ID"

    var deviceConnectUtmSource = DEFAULT_DEVICE_CONNECT_UTM_SOURCE

    internal var browserMatcher: BrowserMatcher = PIDBrowserMatcher()

    var authEndpointUri: Uri
    var tokenEndpointUri: Uri
    var logoutEndpointUri: Uri
    var userInfoEndpointUri: Uri
    var profilePageEndpointUri: Uri
    var redirectUri: Uri
    var deviceConnectRegisterEndpointUri: Uri
    var deviceConnectTokenEndpointUri: Uri
    var useLocalWebBrowser: Boolean

    /**
     * Base addresses are joined as-is with paths that start with "/". For example, base B and
     * package com.x give B/androidproxy/com.x/login, and a trailing slash on B would double the
     * slash.
     */
    constructor(context: Context, baseUrl: String, deviceConnectBaseUrl: String = DEVICE_CONNECT_BASEURL_PRODUCTION) {
        packageName = context.packageName
        val applocationInfoService =
            context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

        authEndpointUri = Uri.parse("$baseUrl/androidproxy/$packageName/login")
        tokenEndpointUri = Uri.parse("$baseUrl/oauth2/v1/token/")
        logoutEndpointUri = Uri.parse("$baseUrl/oauth2/v1/logout/")
        userInfoEndpointUri = Uri.parse("$baseUrl/oauth2/v1/api/userinfo/")
        profilePageEndpointUri = Uri.parse("$baseUrl/androidproxy/$packageName/profile")
        // The manifest must declare pid.pkgnameForRedirect; if the key is absent, the !! makes the
        // constructor throw.
        val pkgnameForRedirect = applocationInfoService.metaData.getString("pid.pkgnameForRedirect")!!
        redirectUri = Uri.parse("$baseUrl/appredirect/android/$pkgnameForRedirect")

        deviceConnectRegisterEndpointUri = Uri.parse("$deviceConnectBaseUrl/api/auth/device/connect/pid/register")
        deviceConnectTokenEndpointUri = Uri.parse("$deviceConnectBaseUrl/api/auth/device/connect/pid/token")

        // Set from the Amazon Kids check in SSCoreUtils once, at construction time; later calls
        // never re-check it.
        useLocalWebBrowser = if (SSCoreUtils.isAmazonKidsModeOn(context)) {
            true
        } else {
            false
        }
    }

    /**
     * A new configuration object is built on every read from the current values of the two
     * endpoint vars.
     */
    internal val authConfig: AuthorizationServiceConfiguration
        get() = AuthorizationServiceConfiguration(authEndpointUri, tokenEndpointUri)

    companion object {
        // Each manifest key overrides its production constant independently, so one address can
        // come from the manifest while the other uses its default.
        fun createInstance(context: Context): PinkfongIDConfig {
            return PinkfongIDConfig(context, context.setting("pid.base_url", BASEURL_PRODUCTION), context.setting("pid.device_connect_base_url", DEVICE_CONNECT_BASEURL_PRODUCTION))
        }

        fun createInstanceForTest(context: Context): PinkfongIDConfig {
            return PinkfongIDConfig(context, context.setting("pid.base_url", BASEURL_TEST), context.setting("pid.device_connect_base_url", DEVICE_CONNECT_BASEURL_TEST))
        }

        /** The manifest's meta-data [key], when set, stands in for a server's own address. */
        private fun Context.setting(key: String, default: String) =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getString(key) ?: default

        const val BASEURL_PRODUCTION = "https://auth.example"
        const val BASEURL_TEST = "https://auth-test.example"

        const val DEVICE_CONNECT_BASEURL_PRODUCTION = "https://device.example"
        const val DEVICE_CONNECT_BASEURL_TEST = "https://device-test.example"
        const val DEFAULT_DEVICE_CONNECT_UTM_SOURCE = "plusweb"
    }
}
