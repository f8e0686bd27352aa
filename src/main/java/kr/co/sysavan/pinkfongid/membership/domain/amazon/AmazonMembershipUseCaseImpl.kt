/*
 * Plugs the Amazon store into MarketMembershipUseCase by passing its owned-item, market and user
 * repositories straight to the base class. It adds no member, so all membership behaviour is the
 * base class's.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon

import kr.co.sysavan.pinkfongid.membership.domain.MarketMembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class AmazonMembershipUseCaseImpl(
    ownedItemRepository: OwnedItemRepository,
    marketRepository: MarketRepository,
    userRepository: UserRepository
) : MarketMembershipUseCase(ownedItemRepository, marketRepository, userRepository)
