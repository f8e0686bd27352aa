/*
 * Connects the store abstraction to Google Play Billing. Google names GoogleMarketManager as the
 * class to use, and the manager turns each restore, purchase, product-detail and consume request
 * into suspend calls on the shared billing lifecycle object. Each request runs on a
 * Main-dispatcher scope with a SupervisorJob, so a failed launch does not cancel the others. Each
 * one answers through the request's optional callback with a Result. Purchases are flattened into
 * one receipt per product id, each tagged with the product type it was queried or bought under,
 * and billing response codes become State values through state().
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.Application
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership_google.BillingClientLifecycle

/**
 * The Google Play store, found by name when this module is in the build (see Market). It lives in
 * membership_google, beside the billing client it works through.
 */
class Google : AppStore {
    /**
     * Gives the manager's class rather than an instance; GoogleMarketManager needs a Context to be
     * built.
     */
    override val appStoreClass: Class<*> = GoogleMarketManager::class.java
}

/** Google Play Billing through [BillingClientLifecycle], which gets its client as the process starts. */
class GoogleMarketManager(context: Context) : MarketManager {
    /**
     * Uses the application context, and the cast requires that context to be an Application.
     */
    private val billing = BillingClientLifecycle.getInstance(context.applicationContext as Application)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun restoreInappPurchases(params: RestoreParams) {
        scope.launch {
            // Null when the store cannot be reached.
            val purchases = billing.queryPurchasesAndAcknowledge()
            // A null callback drops the result. Each purchase list is paired with its type, so a
            // purchase that holds two products yields two receipts.
            params.callback?.invoke(
                if (purchases == null) Result.error(State.GoogleBillingUnavailable)
                else Result.success(receipts(purchases.flatMap { (type, result) -> result.purchasesList.map { it to type } }))
            )
        }
    }

    override fun purchaseInapp(params: MarketPurchaseParams) {
        require(params is MarketPurchaseParams.Google)
        // Only a subscription passes an old token, taken from its old receipt; a non-consumable
        // never replaces an earlier purchase.
        val (activity, oldToken) = when (params) {
            is MarketPurchaseParams.Google.Subs -> params.activity to params.oldReceipt?.purchaseToken
            is MarketPurchaseParams.Google.NonConsume -> params.activity to null
        }
        scope.launch { params.callback?.invoke(purchase(activity, params.product, params.type, oldToken)) }
    }

    private suspend fun purchase(activity: Activity, product: String, type: String, oldToken: String?): Result<IAPReceipts> {
        // An unknown product id ends with InvalidItem before any flow starts. The first
        // subscription offer's token is used; one-time products have no offers and set none.
        val details = queryDetails(listOf(product), type).firstOrNull() ?: return Result.error(State.InvalidItem)
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build()))
        // A subscription bought over an older one replaces it.
        oldToken?.let {
            flowParams.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it).build()
            )
        }
        // Suspends until the flow answers. A non-OK code goes through state(); for example
        // USER_CANCELED becomes PurchaseUserCanceled.
        val result = billing.launchBillingFlow(activity, flowParams.build())
        return if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK answer with a null purchase list gives a success with no receipts.
            Result.success(receipts(result.purchases.orEmpty().map { it to type }))
        } else {
            Result.error(state(result.billingResult.responseCode))
        }
    }

    override fun getProductDetails(params: ProductDetailParams) {
        require(params is ProductDetailParams.Google)
        scope.launch {
            // Reports success even when the query returns nothing; ids that are not found simply
            // produce no entries.
            params.callback?.invoke(Result.success(queryDetails(params.productList, params.type).map { it.toProductDetail() }))
        }
    }

    override fun consume(params: ConsumeParams) {
        scope.launch {
            val result = billing.consumeWith(params.product)
            params.callback?.invoke(
                when (val code = result?.billingResult?.responseCode) {
                    null -> Result.error(State.InvalidItem)
                    BillingClient.BillingResponseCode.OK ->
                        Result.success(ConsumeResult.Google(result.purchaseToken, code, result.billingResult.debugMessage))
                    else -> Result.error(state(code))
                }
            )
        }
    }

    private suspend fun queryDetails(productList: List<String>, type: String): List<ProductDetails> {
        // An empty list returns without a query, and duplicate ids are sent once.
        if (productList.isEmpty()) return emptyList()
        val products = productList.distinct().map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }
        val result = billing.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
        return result.productDetailsList.orEmpty()
    }

    private fun receipts(purchases: List<Pair<Purchase, String>>) = IAPReceipts.Google(
        IAPReceiptData.Google(purchases.flatMap { (purchase, type) ->
            purchase.products.map {
                // One receipt per product id in the purchase, and all of them share its token,
                // order id, time and payload.
                IAPReceipt.Google(it, purchase.purchaseToken, type, purchase.orderId, purchase.purchaseTime, purchase.developerPayload)
            }
        })
    )

    /** Subscriptions give the price of their base plan's last (recurring) phase. */
    private fun ProductDetails.toProductDetail(): ProductDetail.Google {
        // A one-time price wins over a subscription price; with neither, the price and currency
        // are empty and the micros are -1. Example: a trial phase followed by a monthly phase
        // reports the monthly phase's price and billing period.
        val oneTime = oneTimePurchaseOfferDetails
        val recurring = subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
        return ProductDetail.Google(
            price = oneTime?.formattedPrice ?: recurring?.formattedPrice.orEmpty(),
            priceAmountMicros = oneTime?.priceAmountMicros ?: recurring?.priceAmountMicros ?: -1,
            priceCurrencyCode = oneTime?.priceCurrencyCode ?: recurring?.priceCurrencyCode.orEmpty(),
            productId = productId,
            subscriptionPeriod = recurring?.billingPeriod.orEmpty(),
            title = title,
            type = productType
        )
    }

    /**
     * Any code not listed here, such as ERROR or DEVELOPER_ERROR, becomes UnknownError.
     */
    private fun state(responseCode: Int) = when (responseCode) {
        BillingClient.BillingResponseCode.USER_CANCELED -> State.PurchaseUserCanceled
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> State.GoogleBillingUnavailable
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> State.InvalidItem
        else -> State.UnknownError
    }
}
