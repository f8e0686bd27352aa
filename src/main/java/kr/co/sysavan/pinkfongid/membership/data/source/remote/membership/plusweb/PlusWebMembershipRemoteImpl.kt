/*
 * Binds the shared membership server calls to the PLUS_WEB market name, so receipts and deletions
 * use that market's paths on the server.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.plusweb

import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService

internal class PlusWebMembershipRemoteImpl(apiService: MembershipApiService) :
    BaseMembershipRemote(apiService, Market.PLUS_WEB.marketName)
