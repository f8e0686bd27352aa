/*
 * Stands in as the product use case for the plus web flavour, where products can't be shown or
 * bought. Every page, purchase and sync call returns a PurchaseUnavailable error, login and
 * setPreLiveMode do nothing, and pre-live mode always reads false. Only the login check, the rg
 * token and cache clearing reach the repositories.
 */
package kr.co.sysavan.pinkfongid.membership.domain.plusweb

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class PlusWebProductUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val userRepository: UserRepository
) : ProductUseCase {

    override fun isLoggedIn(): Boolean {
        return userRepository.isLoggedIn()
    }

    override suspend fun getPage(): Result<ProductPage> {
        return Result.error(State.PurchaseUnavailable)
    }

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        return Result.error(State.PurchaseUnavailable)
    }

    /**
     * Nothing is sent or stored, so a later isLoggedIn still reflects only the user repository's
     * own state.
     */
    override suspend fun <T: Request> login(request: T) {
        // no-op
    }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        return Result.error(State.PurchaseUnavailable)
    }

    override suspend fun sync(): Result<ProductPage> {
        return Result.error(State.PurchaseUnavailable)
    }

    override fun getRgToken(): String? {
        return ownedItemRepository.getRgToken()
    }

    override fun clearCache() {
        ownedItemRepository.clearCache()
    }

    override fun isPreLiveMode(): Boolean {
        return false
    }

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        // no-op
    }
}
