/*
 * Implements an AppAuth BrowserMatcher that accepts exactly one browser. That browser is the first
 * installed match for a Chrome custom tab, then a Samsung custom tab, then the Chrome browser, and
 * otherwise the first browser listed.
 */
package kr.co.sysavan.pinkfongid

import kr.co.sysavan.sscore.SSShared

import net.openid.appauth.BrowserSelectorForAvoidBug
import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.VersionedBrowserMatcher

public class PIDBrowserMatcher : BrowserMatcher {

  /**
   * Lazy, so browsers are listed once, on the first call to matches, and the choice is reused
   * afterwards.
   */
  private val selectedBrowser : BrowserDescriptor by lazy {
    val allBrowsers = BrowserSelectorForAvoidBug.getAllBrowsers(SSShared.appctx)
    val matcherList = listOf(VersionedBrowserMatcher.CHROME_CUSTOM_TAB,
      VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB,
      VersionedBrowserMatcher.CHROME_BROWSER)
    matcherList.firstNotNullOfOrNull { matcher ->
      allBrowsers.firstOrNull { bd -> matcher.matches(bd) }
    } ?: allBrowsers[0]
  }

  override fun matches(descriptor: BrowserDescriptor): Boolean {
    return selectedBrowser == descriptor
  }
}
