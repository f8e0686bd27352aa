/*
 * Declares the store side of membership: buying, restoring receipts, looking up product details
 * and consuming a product, each as a suspend call answering with a Result.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The store's purchases and prices. */
interface MarketRepository {
    suspend fun purchase(params: PurchaseParams): Result<IAPReceipts>
    suspend fun fetchReceipt(): Result<IAPReceipts>
    /**
     * detailRequest is store-specific, such as ProductDetailRequest.Amazon or
     * ProductDetailRequest.Google.
     */
    suspend fun getProductDetails(detailRequest: Request): Result<List<ProductDetail>>
    suspend fun consume(product: String): Result<ConsumeResult>
}
