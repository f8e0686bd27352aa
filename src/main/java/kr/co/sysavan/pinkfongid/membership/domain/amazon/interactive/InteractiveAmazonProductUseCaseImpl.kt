/*
 * Serves the Interactive product page for the Amazon Appstore on top of BaseProductUseCase.
 * getPage takes the base page and, when it has products, asks the store once for the details of
 * all of them and merges the prices into those products. purchase runs four steps in order and
 * stops at the first error: the store purchase, a token refresh, posting the receipts to the
 * membership server, and a page reload with that token. deleteOwnedItems goes through the shared
 * helper with an Amazon request.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.allProducts
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.domain.google.interactive.deleteOwnedItems
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/** The Interactive page on the Amazon Appstore: Amazon's prices and purchases. */
internal class InteractiveAmazonProductUseCaseImpl(
    productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository),
    OwnedItemDeletable {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val result = super.getPage(accessToken)
        // Only a successful page with products goes on to the price lookup; an error or an empty
        // page is returned as it came.
        val products = (result as? Result.Success<ProductPage>)?.data?.products.orEmpty()
        if (products.isNotEmpty()) {
            val details = marketRepository.getProductDetails(detailRequest = ProductDetailRequest.Amazon(products.allProducts()))
            // A failed lookup leaves the prices unset. The return value of mergePrice is not used,
            // so result carries only what it sets on the products themselves.
            if (details is Result.Success) products.mergePrice(details.data)
        }
        return result
    }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // Any other request type throws IllegalArgumentException.
        require(request is PurchaseRequest.Amazon)
        val receipts = when (val result = marketRepository.purchase(PurchaseParams.Amazon(request.product))) {
            is Result.Success -> result.data
            is Result.Error -> return result
        }
        // A guest gets Success(null). That makes the receipt request's third argument false, and
        // the page then reloads without a token.
        val accessToken = when (val result = userRepository.refreshToken(null)) {
            is Result.Success -> result.data
            is Result.Error -> return result
        }
        return when (val result = ownedItemRepository.fetchReceipt(ReceiptRequest(Headers(accessToken), receipts, accessToken != null))) {
            is Result.Success -> getPage(accessToken = accessToken)
            is Result.Error -> result
        }
    }

    override suspend fun deleteOwnedItems(): Result<*> = deleteOwnedItems(
        ownedItemRepository, userRepository, DeleteOwnedItemsRequest.Amazon(ownedItemRepository.getRgToken(), PinkfongID.userID)
    )
}
