/*
 * Logs out, clears the product cache and then the membership cache, and only then syncs, returning
 * that sync's owned-item Result.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

internal suspend fun MembershipHelperImpl.logoutAndSyncResult(): Result<List<OwnedItem>> {
    membershipUseCase.logout()
    productUseCase.clearCache()
    membershipUseCase.clearCache()
    return membershipUseCase.sync()
}
