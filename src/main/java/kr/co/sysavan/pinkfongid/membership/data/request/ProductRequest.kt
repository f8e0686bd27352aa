/*
 * Bundles a token and pre-live flag with application id, market and language, whose defaults are
 * read anew each time one is built.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import java.util.Locale

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Token

data class ProductRequest(
    val token: Token,
    val isPreLive: Boolean,
    val applicationId: String = MembershipManager.applicationId,
    val market: String = Market.current.marketName,
    val lang: String = Locale.getDefault().language
):Request{
    /**
     * Computed on each read, so it always follows isPreLive.
     */
    val preLiveStatus: String
        get() =  if(isPreLive) "test" else "live"
}
