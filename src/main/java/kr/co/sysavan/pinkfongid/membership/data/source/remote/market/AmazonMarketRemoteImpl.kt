/*
 * Adapts the callback-based MarketManager to suspend functions for Amazon restores, purchases and
 * product lookups. Each call builds an Amazon-specific params object whose callback resumes a
 * cancellable coroutine, hands it to marketManager, and returns whatever Result the callback
 * delivers. Exceptions thrown while suspended become error Results. Consume does not reach the
 * market and always returns an error.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request

class AmazonMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {

    override suspend fun restore(): Result<IAPReceipts> {
        return try {
            // Suspends until the callback resumes the continuation; if marketManager never calls
            // back, restore never returns unless the coroutine is cancelled.
            suspendCancellableCoroutine { continuation ->
                val params = RestoreParams.Amazon.Builder()
                    .setCallback { result -> continuation.resume(result) }
                    .setReset(true)
                    .build()

                marketManager.restoreInappPurchases(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, cancellation included, is reported as HttpRequestTimeout, whereas
            // purchases and product details wrap the caught exception itself.
            return Result.error(State.HttpRequestTimeout)
        }
    }

    /**
     * Subscriptions and in-app items share one path, so the Amazon purchase call receives only the
     * product and nothing marks which kind it is.
     */
    override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
        return purchaseInternal(params)
    }

    override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
        return purchaseInternal(params)
    }

    private suspend fun purchaseInternal(params: PurchaseParams): Result<IAPReceipts> {
        return try {
            suspendCancellableCoroutine { continuation ->
                val newParams = MarketPurchaseParams.Amazon(params.product) { result ->
                    continuation.resume(result)
                }

                marketManager.purchaseInapp(newParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.asError(e)
        }
    }

    override suspend fun <T : Request> getProductDetails(request: T): Result<List<ProductDetail>> {
        // Throws IllegalArgumentException for any other request type; this happens before the try,
        // so it reaches the caller instead of becoming an error Result.
        require(request is ProductDetailRequest.Amazon)

        return try {
            suspendCancellableCoroutine { continuation ->
                val params = ProductDetailParams.Amazon.Builder()
                    .setProductList(request.productList)
                    .setCallback { result ->
                        continuation.resume(result)
                    }
                    .build()

                marketManager.getProductDetails(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.asError(e)
        }
    }

    override suspend fun consume(product: String): Result<ConsumeResult> {
        return Result.error(State.UnknownError)
    }
}
