/*
 * Extends the base product use case so that a Ptv product page has its prices filled in from the
 * Google market. getPage loads the page through the superclass and, on success, hands it to the
 * private mergePrice. That method gathers every product, asks MarketRepository for subscription
 * details and merges them into the page's product list. If the market lookup fails, the page is
 * kept as it was loaded.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.allProducts
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class PtvGoogleProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository) {

    /**
     * The same Result object is returned. Prices appear only because the merge changes the page's
     * product list in place, and an Error from the base class passes through untouched.
     */
    override suspend fun getPage(accessToken: String?): Result<ProductPage> {

        val result = super.getPage(accessToken)
        if (result is Result.Success<ProductPage>) {
            val data = result.data
            mergePrice(data)
        }

        return result
    }

    /**
     * Ptv 상품 가격을 가져오기 위해 market에서 구독 상품 정보를 조회하여 병합
     */
    private suspend fun mergePrice(page: ProductPage) {
        // Precondition: a successful page must be ProductPage.Ptv, otherwise require throws
        // IllegalArgumentException out of getPage.
        require(page is ProductPage.Ptv)

        // A null or empty list, or one that yields no products, ends the merge without a market
        // request, so no empty query is sent.
        if (page.products.isNullOrEmpty()) {
            return
        }

        val allProducts = page.products.orEmpty().allProducts()
        if (allProducts.isNullOrEmpty()) {
            return
        }

        // The request asks for subscription details only, so products the market knows only as
        // other types get no price from this lookup.
        val detailRequest = ProductDetailRequest.Google(
            productList = allProducts,
            type = InApp.GoogleType.Subs.value
        )

        val productDetailResult = marketRepository.getProductDetails(detailRequest = detailRequest)
        // A failed lookup is dropped silently, so the caller still gets a successful page, just
        // without merged prices.
        if (productDetailResult is Result.Success) {
            page.products?.run {
                // The receiver form calls the list extension mergePrice, not this private method.
                this.mergePrice(productDetailResult.data)
            }
        }
    }
}
