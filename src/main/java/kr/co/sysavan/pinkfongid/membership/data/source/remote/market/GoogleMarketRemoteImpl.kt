/*
 * Turns the callback-based MarketManager calls into suspend functions that return Result values,
 * implementing MarketRemote for the Google market. Each operation builds a Google-specific params
 * object whose callback resumes a cancellable continuation. It then hands that object to
 * marketManager, so the coroutine stays suspended until the market reports back. Restore,
 * non-consumable purchase, product details and consume turn any Exception raised while suspended
 * into Result.error(State.HttpRequestTimeout). Callers must pass the Google variants of params or
 * request, or require throws IllegalArgumentException.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.util.Common

private const val TAG = "GoogleMarketRemoteImpl"

/**
 * Holds no state besides marketManager, and each call registers its own callback, so calls never
 * share a continuation.
 */
internal class GoogleMarketRemoteImpl(
    private val marketManager: MarketManager
) : MarketRemote {

    override suspend fun restore(): Result<IAPReceipts> {

        Common.logDebug(TAG, "[Restore from market] start")
        return try {
            // The callback must fire exactly once, because resuming an already resumed
            // continuation throws IllegalStateException. If it never fires, the coroutine stays
            // suspended until cancelled, since no timeout is applied in this code.
            suspendCancellableCoroutine { cont ->
                val params = RestoreParams.Google.Builder()
                    .setCallback { result ->
                        Common.logDebug(TAG, "[Restore from market] result :$result")
                        cont.resume(result)
                    }
                    .build()
                // Called inside the suspend block, so the continuation already exists whenever the
                // market invokes the callback.
                marketManager.restoreInappPurchases(params)
            }
        } catch (e: Exception) {
            // Catches every Exception, including the CancellationException of a cancelled caller,
            // and returns a timeout error instead of rethrowing.
            e.printStackTrace()
            Common.logDebug(TAG, "[Restore from market] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
        // Rejects anything but Google Subs params with IllegalArgumentException. After this check,
        // params is smart-cast, so activity, product and oldReceipt can be read.
        require(params is PurchaseParams.Google.Subs)
        Common.logDebug(TAG, "[Purchase subs] start")
        // No try/catch wraps this suspension, so exceptions from the builder or marketManager
        // reach the caller rather than becoming a timeout error.
        return suspendCancellableCoroutine { cont ->
            val subsParams = MarketPurchaseParams.Google.Subs.Builder(params.activity)
                .setCallback { result ->
                    Common.logDebug(TAG, "[Purchase subs] result :$result")
                    cont.resume(result)
                }
                .setProduct(params.product)
                .setOldReceipt(params.oldReceipt)
                .build()
            marketManager.purchaseInapp(subsParams)
        }
    }

    override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
        // Accepts any GoogleInApp subtype. The when then routes NonConsume to purchaseNonConsume,
        // and every other subtype throws NotImplementedError.
        require(params is PurchaseParams.Google.GoogleInApp)
        return when (params) {
            is PurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw NotImplementedError()
        }
    }

    private suspend fun purchaseNonConsume(
        params: PurchaseParams.Google.NonConsume
    ): Result<IAPReceipts> {

        Common.logDebug(TAG, "[Purchase nc-item] start")
        return try {
            // Same callback-to-continuation bridge as restore, but the purchase builder also needs
            // the caller's activity and product.
            suspendCancellableCoroutine { cont ->
                val nonConsumeParams = MarketPurchaseParams.Google.NonConsume.Builder(params.activity)
                    .setCallback { result ->
                        Common.logDebug(TAG, "[Purchase nc-item] result : $result")
                        cont.resume(result)
                    }
                    .setProduct(params.product)
                    .build()
                marketManager.purchaseInapp(nonConsumeParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Common.logDebug(TAG, "[Purchase nc-item] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun <T : Request> getProductDetails(request: T): Result<List<ProductDetail>> {
        // Smart cast makes productList and type readable from request; any other Request type
        // fails here before anything is logged.
        require(request is ProductDetailRequest.Google)
        Common.logDebug(TAG, "[Load product details] start")
        return try {
            suspendCancellableCoroutine { cont ->
                val params = ProductDetailParams.Google.Builder()
                    .setCallback { result ->
                        Common.logDebug(TAG, "[Load product details] result : $result")
                        cont.resume(result)
                    }
                    .setProductList(request.productList)
                    .setType(request.type)
                    .build()
                marketManager.getProductDetails(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Common.logDebug(TAG, "[Load product details] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun consume(product: String): Result<ConsumeResult> {
        // The product id appears in both the start and result logs, so overlapping consume calls
        // can be matched up.
        Common.logDebug(TAG, "[Consume] $product start")
        return try {
            suspendCancellableCoroutine { cont ->
                val params = ConsumeParams.Google.Builder(product)
                    .setCallback { result ->
                        Common.logDebug(TAG, "[Consume] $product result : $result")
                        cont.resume(result)
                    }
                    .build()
                marketManager.consume(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Common.logDebug(TAG, "[Consume] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

}
