/*
 * Turns store receipts into owned items: purchase and sync get receipts from the market repository
 * and post them to the membership server, while fetchOwnedItems asks the server directly. Each
 * server call first refreshes the access token through the user repository and stops with its
 * error if that fails; a null token means a guest, who is then known by the cached rg token.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * The owned items of a store's user: the store's receipts, from a purchase or a restore, are posted
 * to the membership server, which answers with the items they give.
 */
internal open class MarketMembershipUseCase(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : MembershipUseCase {

    override fun getOwnedItemsFromLocal() = ownedItemRepository.getFromLocal()

    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {
        // A success whose data is null means a guest, not a failure; only a Result.Error ends the
        // call here.
        val accessToken = when (val result = userRepository.refreshToken(null)) {
            is Result.Success -> result.data
            is Result.Error -> return result
        }
        // A guest is known by its rg token only; without one it owns nothing yet.
        val rgToken = if (accessToken == null) ownedItemRepository.getRgToken() ?: return Result.success(emptyList()) else null
        // For a logged-in user rgToken is null, so the server is asked with the bearer headers
        // alone.
        return ownedItemRepository.fetchOwnedItem(params = OwnedItemRequest(Headers(accessToken), rgToken))
    }

    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> =
        when (val result = marketRepository.purchase(params)) {
            is Result.Success -> postReceipts(result.data)
            is Result.Error -> result
        }

    /**
     * Any other market error, or a missing billing service for a guest, is returned unchanged.
     */
    override suspend fun sync(): Result<List<OwnedItem>> = when (val result = marketRepository.fetchReceipt()) {
        is Result.Success -> postReceipts(result.data)
        // Without Google Play, a logged-in user's items still come from the server.
        is Result.Error ->
            if (result.error == State.GoogleBillingUnavailable && userRepository.isLoggedIn()) fetchOwnedItems() else result
    }

    private suspend fun postReceipts(receipts: IAPReceipts): Result<List<OwnedItem>> {
        val accessToken = when (val result = userRepository.refreshToken(null)) {
            is Result.Success -> result.data
            is Result.Error -> return result
        }
        // The logged-in flag is whether a token came back; BaseMembershipRemote drops the rg token
        // from the post when it is true.
        return ownedItemRepository.fetchReceipt(ReceiptRequest(Headers(accessToken), receipts, accessToken != null))
    }

    override suspend fun logout() = userRepository.logout(null)

    override fun getRgToken() = ownedItemRepository.getRgToken()

    override fun clearCache() = ownedItemRepository.clearCache()
}
