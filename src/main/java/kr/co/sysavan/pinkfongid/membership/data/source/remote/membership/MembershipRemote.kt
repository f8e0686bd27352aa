package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest

/** The membership server of one market. Failures throw, as Retrofit does. */
interface MembershipRemote {
    suspend fun postReceipts(request: ReceiptRequest, rgToken: String?): OwnedItemsResponse
    suspend fun fetchOwnedItems(request: OwnedItemRequest): OwnedItemsResponse
    suspend fun deleteOwnedItems(request: OwnedItemRequest, deleteRequest: DeleteOwnedItemsRequest): OwnedItemsResponse
}

/** Posts to the market's own paths; a guest's receipts go with the rg token the server gave it. */
open class BaseMembershipRemote(
    private val apiService: MembershipApiService,
    private val market: String
) : MembershipRemote {
    override suspend fun postReceipts(request: ReceiptRequest, rgToken: String?) =
        apiService.postReceipts(request.headers.headerMap, market, rgToken.takeUnless { request.isLoggedIn }, request.receipts)

    override suspend fun fetchOwnedItems(request: OwnedItemRequest) =
        apiService.getOwnedItems(request.headers.headerMap, request.rgToken)

    override suspend fun deleteOwnedItems(request: OwnedItemRequest, deleteRequest: DeleteOwnedItemsRequest) =
        apiService.deleteOwnedItems(request.headers.headerMap, market, deleteRequest)
}
