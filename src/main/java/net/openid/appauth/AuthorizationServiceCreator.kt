/*
 * Builds AuthorizationService instances with the given configuration and a new CustomTabManager,
 * differing only in the browser descriptor: one picked by matching installed browsers, the other
 * describing the calling app itself.
 */
package net.openid.appauth

import android.content.Context

import net.openid.appauth.browser.CustomTabManager

object AuthorizationServiceCreator {
    fun newAuthorizationService(
        context: Context,
        clientConfiguration: AppAuthConfiguration
    ): AuthorizationService = AuthorizationService(
        context,
        clientConfiguration,
        BrowserSelectorForAvoidBug.select(context, clientConfiguration.browserMatcher),
        CustomTabManager(context)
    )

    /**
     * Uses the app's own package as the browser, flagged as not using Custom Tabs.
     */
    fun newAuthorizationServiceWithLocalBrowser(
        context: Context,
        clientConfiguration: AppAuthConfiguration
    ): AuthorizationService = AuthorizationService(
        context,
        clientConfiguration,
        BrowserSelectorForAvoidBug.getLocalBrowserDescriptor(context),
        CustomTabManager(context)
    )

}
