package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams

/** The owned items of this device or account: fetch, buy, sync, log out. */
interface MembershipUseCase {
    fun getOwnedItemsFromLocal(): List<OwnedItem>?
    suspend fun fetchOwnedItems(): Result<List<OwnedItem>>
    suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>>
    suspend fun sync(): Result<List<OwnedItem>>
    suspend fun logout(): Boolean
    fun getRgToken(): String?
    fun clearCache()
}
