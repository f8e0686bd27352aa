/*
 * Binds the shared membership server calls to the Amazon market name, so its receipts and
 * deletions go to that market's paths.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService

internal class AmazonMembershipRemoteImpl(apiService: MembershipApiService) :
    BaseMembershipRemote(apiService, Market.AMAZON.marketName)
