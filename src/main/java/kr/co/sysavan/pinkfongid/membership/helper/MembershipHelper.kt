package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

/** What MembershipManager asks of the membership layers. Callbacks run on the main thread. */
interface MembershipHelper {
    val ownedItemsFromLocal: List<OwnedItem>
    fun purchase(params: PurchaseParams)
    fun getPermissions(): List<String>
    fun sync(params: SyncParams)
    fun logoutAndSync(callback: (Result<List<OwnedItem>>) -> Unit)
    fun cancelAll()
}
