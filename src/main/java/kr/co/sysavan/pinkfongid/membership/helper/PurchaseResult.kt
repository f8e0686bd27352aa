/*
 * Passes the purchase parameters straight to the membership use case and returns its owned-item
 * Result unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams

internal suspend fun MembershipHelperImpl.purchaseResult(params: PurchaseParams): Result<List<OwnedItem>> =
    membershipUseCase.purchase(params)
