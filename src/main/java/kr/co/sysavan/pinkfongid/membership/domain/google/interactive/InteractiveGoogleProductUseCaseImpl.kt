/*
 * Serves the Interactive product page for Google Play on top of BaseProductUseCase, and holds the
 * delete helper that the Amazon page shares. getPage takes the base page and fills in prices with
 * up to two store lookups: one for nc-item products with the in-app type, and one for
 * total-subscription products with the subs type, since each detail request carries a single type.
 * The delete helper refreshes the login and sends the delete with the rg token read from the
 * owned-item cache. deleteOwnedItemsWithConsume first consumes the product at the store and
 * deletes only after that succeeds.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.interactive

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.allProducts
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * The Interactive page on Google Play: the base page with the store's prices, in-app prices for the
 * nc-items and subscription prices for the total subscriptions.
 */
internal class InteractiveGoogleProductUseCaseImpl(
    productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository),
    OwnedItemDeletable.Google {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val result = super.getPage(accessToken)
        (result as? Result.Success<ProductPage>)?.data?.products?.let { products ->
            mergePrice(products.filter { it.type == Product.Interactive.Type.NcItem.value }, InApp.GoogleType.InApp.value)
            // Products of any other type get no price. The lookups run one after the other: the
            // second starts once the first has finished or been skipped.
            mergePrice(products.filter { it.type == Product.Interactive.Type.TotalSubs.value }, InApp.GoogleType.Subs.value)
        }
        return result
    }

    /** A failed lookup leaves the products without prices. */
    private suspend fun mergePrice(products: List<Product>, type: String) {
        val productList = products.allProducts()
        // An empty id list returns before any store call, so a page without products of this type
        // costs no request.
        if (productList.isEmpty()) return
        val details = marketRepository.getProductDetails(detailRequest = ProductDetailRequest.Google(productList, type))
        if (details is Result.Success) products.mergePrice(details.data)
    }

    /**
     * The rg token is read when the call is made, so a token cached from an earlier server answer
     * goes along with the user id.
     */
    override suspend fun deleteOwnedItems(): Result<*> = deleteOwnedItems(
        ownedItemRepository, userRepository, DeleteOwnedItemsRequest.Google(ownedItemRepository.getRgToken(), PinkfongID.userID)
    )

    /**
     * A failed consume returns its error and sends no delete to the server.
     */
    override suspend fun deleteOwnedItemsWithConsume(product: String): Result<*> =
        when (val result = marketRepository.consume(product)) {
            is Result.Success -> deleteOwnedItems()
            is Result.Error -> result
        }
}

/** Deletes with the refreshed login, or as the guest of the rg token. */
internal suspend fun deleteOwnedItems(
    ownedItemRepository: OwnedItemRepository,
    userRepository: UserRepository,
    request: DeleteOwnedItemsRequest
): Result<*> = when (val token = userRepository.refreshToken(null)) {
    is Result.Success -> ownedItemRepository.deleteOwnedItems(OwnedItemRequest(Headers(token.data), request.rgToken), request)
    is Result.Error -> token
}
