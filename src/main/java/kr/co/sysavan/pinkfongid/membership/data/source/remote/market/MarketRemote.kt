/*
 * Wraps a store's calls as suspend functions that return Result instead of taking callbacks:
 * restore and both purchase kinds yield the store's IAPReceipts, getProductDetails yields details
 * for any Request type, and consume yields a ConsumeResult for one product id.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The store, as suspend calls. */
interface MarketRemote {
    suspend fun restore(): Result<IAPReceipts>
    suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts>
    suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts>
    suspend fun <T : Request> getProductDetails(request: T): Result<List<ProductDetail>>
    suspend fun consume(product: String): Result<ConsumeResult>
}
