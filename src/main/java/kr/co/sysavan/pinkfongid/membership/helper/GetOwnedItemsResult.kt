/*
 * Returns the owned items exactly as the membership use case's fetchOwnedItems reports them.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

internal suspend fun MembershipHelperImpl.getOwnedItemsResult(): Result<List<OwnedItem>> = membershipUseCase.fetchOwnedItems()
