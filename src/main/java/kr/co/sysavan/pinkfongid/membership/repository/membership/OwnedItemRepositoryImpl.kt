package kr.co.sysavan.pinkfongid.membership.repository.membership

import kotlin.coroutines.cancellation.CancellationException
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.OwnedItemsResponse

/** Every answer of the server is cached: the items, the guest's rg token and how long they hold offline. */
class OwnedItemRepositoryImpl(
    private val membershipRemote: MembershipRemote,
    private val membershipCache: MembershipCache
) : OwnedItemRepository {
    override fun getFromLocal() = synchronized(cacheLock) { membershipCache.getOwnedItems() }

    override fun getRgToken() = membershipCache.getRgToken()

    override fun clearCache() = synchronized(cacheLock) { membershipCache.clear() }

    override suspend fun fetchOwnedItem(params: OwnedItemRequest) = cache { membershipRemote.fetchOwnedItems(params) }

    override suspend fun fetchReceipt(request: ReceiptRequest) =
        cache { membershipRemote.postReceipts(request, membershipCache.getRgToken()) }

    override suspend fun deleteOwnedItems(params: OwnedItemRequest, request: DeleteOwnedItemsRequest) =
        cache { membershipRemote.deleteOwnedItems(params, request) }

    private suspend fun cache(call: suspend () -> OwnedItemsResponse): Result<List<OwnedItem>> = try {
        val response = call()
        response.rgToken?.let { membershipCache.setRgToken(it) }
        val ownedItems = response.ownedItems.orEmpty()
        // A read between these two writes would find the old expiry and erase the new items.
        synchronized(cacheLock) {
            membershipCache.setOwnedItems(ownedItems)
            membershipCache.setOfflineExpiresDate(response.offlineExpiresAt)
        }
        Result.success(ownedItems)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.asError(e)
    }

    private companion object {
        /** Shared by every instance, since each one the Injector builds reads the same preferences. */
        val cacheLock = Any()
    }
}
