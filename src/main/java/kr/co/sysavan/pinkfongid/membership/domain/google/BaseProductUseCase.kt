/*
 * Connects Google Play billing to the membership server to load the product page, make purchases
 * and sync receipts. Purchase and sync follow the same path: get receipts from the market, refresh
 * the access token only when the user is logged in, post the receipts to the owned-item
 * repository, then reload the page with that token. If sync cannot read market receipts because
 * billing is unavailable and the user is logged in, it fetches owned items from the server
 * instead. Each failed step returns its Result.Error unchanged and stops the chain.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * Open so that subclasses can extend it; its only state is the four repositories passed in.
 */
internal open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : ProductUseCase {

    /**
     * The pre-live flag is stored in productRepository, and getPage reads it on every call, so
     * setting it changes the requests that follow.
     */
    override fun isPreLiveMode(): Boolean = productRepository.isPreLiveMode

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productRepository.isPreLiveMode = isPreLiveMode
    }

    override fun isLoggedIn(): Boolean = userRepository.isLoggedIn()

    override fun clearCache() = productRepository.clearCache()

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        // Pairs the access token, which may be null, with the rg token stored in
        // ownedItemRepository.
        val token = Token(accessToken, ownedItemRepository.getRgToken())
        val request = ProductRequest(token = token, isPreLive = productRepository.isPreLiveMode)
        return productRepository.fetchPage(request, isLoggedIn = true)
    }

    /**
     * Gets a new access token before loading the page; if the refresh fails, its error is returned
     * and no page is fetched.
     */
    override suspend fun getPage(): Result<ProductPage> {
        return when (val result = userRepository.refreshToken(null)) {
            is Result.Success -> getPage(accessToken = result.data)
            is Result.Error -> result
        }
    }

    override suspend fun <T : Request> login(request: T) =
        userRepository.login(request)

    override fun getRgToken(): String? = ownedItemRepository.getRgToken()

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // A non-Google request throws IllegalArgumentException. After this check the request is
        // smart cast, so the when below can branch on the Google subtypes.
        require(request is PurchaseRequest.Google)
        // A subscription also passes its old receipt to the builder; a non-consumable item passes
        // only the product.
        val params = when (request) {
            is PurchaseRequest.Google.Subs ->
                PurchaseParams.Google.Subs.Builder(request.activity)
                    .setProduct(request.product)
                    .setOldReceipt(request.oldReceipt)
                    .build()
            is PurchaseRequest.Google.NcItem ->
                PurchaseParams.Google.NonConsume.Builder(request.activity)
                    .setProduct(request.product)
                    .build()
        }
        // If the market purchase fails, the method returns at once, before any token refresh or
        // server call.
        val receipts = when (val result = marketRepository.purchase(params)) {
            is Result.Success -> result.data
            is Result.Error -> return result
        }

        val isLoggedIn = userRepository.isLoggedIn()
        // The token is refreshed only for a logged-in user. A logged-out purchase posts its
        // receipts with a null access token and isLoggedIn false.
        val accessToken = when {
            isLoggedIn -> when (val result = userRepository.refreshToken(null)) {
                is Result.Success -> result.data
                is Result.Error -> return result
            }
            else -> null
        }
        val request = ReceiptRequest(headers = Headers(accessToken), receipts = receipts, isLoggedIn = isLoggedIn)
        when (val result = ownedItemRepository.fetchReceipt(request)) {
            is Result.Success -> {
                // Reloads the page with the same token, after the server has accepted the
                // receipts.
                return getPage(accessToken = accessToken)
            }
            is Result.Error -> {
                return result
            }
        }
    }

    override suspend fun sync(): Result<ProductPage> {
        // Reads the receipts the market already holds instead of starting a purchase; when that
        // fails, the error goes to the fallback below.
        val receipts = when (val result = marketRepository.fetchReceipt()) {
            is Result.Success -> result.data
            is Result.Error -> return syncIfLoggedOutToGooglePlay(result)
        }

        val isLoggedIn = userRepository.isLoggedIn()
        val accessToken = when {
            isLoggedIn -> when (val result = userRepository.refreshToken(null)) {
                is Result.Success -> result.data
                is Result.Error -> return result
            }
            else -> null
        }
        val request = ReceiptRequest(headers = Headers(accessToken), receipts = receipts, isLoggedIn = isLoggedIn)
        when (val result = ownedItemRepository.fetchReceipt(request)) {
            is Result.Success -> {
                return getPage(accessToken = accessToken)
            }
            is Result.Error -> {
                return result
            }
        }
    }

    /**
     * Example: if the user is logged out, or the error is anything other than
     * GoogleBillingUnavailable, the original error falls through to the return at the end.
     */
    private suspend fun syncIfLoggedOutToGooglePlay(error: Result.Error): Result<ProductPage> {
        when {
            userRepository.isLoggedIn() -> when (error.error) {
                State.GoogleBillingUnavailable -> when (val result = userRepository.refreshToken(null)) {
                    is Result.Success -> {
                        val accessToken = result.data
                        val request = OwnedItemRequest(headers = Headers(accessToken))
                        return when (val response = ownedItemRepository.fetchOwnedItem(request)) {
                            is Result.Success -> {
                                // The owned-item response data is not used; only its success
                                // decides whether the page is loaded.
                                return getPage(accessToken)
                            }
                            is Result.Error -> {
                                response
                            }
                        }
                    }
                    is Result.Error -> {
                        return result
                    }
                }
                else -> {
                }
            }
        }
        return error
    }
}
