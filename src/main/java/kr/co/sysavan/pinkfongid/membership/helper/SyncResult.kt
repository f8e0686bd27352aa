/*
 * Runs a membership sync and returns the use case's owned-item Result unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

internal suspend fun MembershipHelperImpl.syncResult(): Result<List<OwnedItem>> = membershipUseCase.sync()
