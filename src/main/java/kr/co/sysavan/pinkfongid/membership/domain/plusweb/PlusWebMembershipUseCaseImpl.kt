/*
 * Serves membership data for the plus web flavour, which offers no in-app purchase, so purchase
 * always returns a PurchaseUnavailable error. Owned items are read from the local cache or fetched
 * from the server, and fetchOwnedItems and sync share the same server path. Logout, the rg token
 * and cache clearing are handed straight to the repositories.
 */
package kr.co.sysavan.pinkfongid.membership.domain.plusweb

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class PlusWebMembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val userRepository: UserRepository
) : MembershipUseCase {

    override fun getOwnedItemsFromLocal(): List<OwnedItem>? {
        return ownedItemRepository.getFromLocal()
    }

    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {
        return fetchOwnedItemsFromServer()
    }

    override suspend fun <T: PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        return Result.error(State.PurchaseUnavailable)
    }

    override suspend fun sync(): Result<List<OwnedItem>> {
        return fetchOwnedItemsFromServer()
    }

    /**
     * Picks the credential by login state: a guest is queried by its stored rg token, and a
     * logged-in user by a freshly refreshed access token.
     */
    private suspend fun fetchOwnedItemsFromServer(): Result<List<OwnedItem>> {
        if (!userRepository.isLoggedIn()) {
            val rgToken = ownedItemRepository.getRgToken()
            // A null or empty rg token means nothing can be looked up, so the guest gets a
            // successful empty list rather than an error.
            return if (rgToken?.isNotEmpty() == true) {
                val params = OwnedItemRequest(rgToken = rgToken, headers = Headers())
                ownedItemRepository.fetchOwnedItem(params = params)
            } else {
                Result.success(emptyList())
            }
        }

        val tokenResult = userRepository.refreshToken(null)
        // A failed refresh ends the call and its result is returned as the error, with no
        // owned-item request made.
        if (tokenResult !is Result.Success) {
            return tokenResult as Result.Error
        }

        // Only the access token is sent here; the rg token is left out for logged-in users.
        val params = OwnedItemRequest(headers = Headers(accessToken = tokenResult.data))
        return ownedItemRepository.fetchOwnedItem(params = params)
    }

    override suspend fun logout(): Boolean {
        return userRepository.logout(null)
    }

    override fun getRgToken(): String? {
        return ownedItemRepository.getRgToken()
    }

    override fun clearCache() {
        ownedItemRepository.clearCache()
    }


}
