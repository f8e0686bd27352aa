/*
 * Binds the shared membership server calls to the Google Play market name, which fills the market
 * part of the receipt and deletion paths.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService

internal class GoogleMembershipRemoteImpl(apiService: MembershipApiService) :
    BaseMembershipRemote(apiService, Market.GOOGLE_PLAY.marketName)
