/*
 * Declares access to the user's owned items: reads of the cached items and the rg token, plus
 * three server calls that each return the item list, for fetching, posting receipts and deleting.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest

/** The owned items, from the membership server or the cache. */
interface OwnedItemRepository {
    fun getFromLocal(): List<OwnedItem>?
    fun getRgToken(): String?
    fun clearCache()
    suspend fun fetchOwnedItem(params: OwnedItemRequest): Result<List<OwnedItem>>
    suspend fun fetchReceipt(request: ReceiptRequest): Result<List<OwnedItem>>
    /**
     * params carries the headers and rg token; request carries the store-specific delete.
     */
    suspend fun deleteOwnedItems(params: OwnedItemRequest, request: DeleteOwnedItemsRequest): Result<List<OwnedItem>>
}
