// Stand-in for Google Play's billing library (com.android.billingclient.api): the library talks to
// Play's billing service on the device over a private protocol, which nothing here copies. This
// is a plain stand-in for that service, with the members our code calls: it connects, sells the
// products of the data file stubs/play-catalogue.json, owns nothing and completes no purchase
// (the flow answers USER_CANCELED). A test alone may hand it purchases through
// [BillingClient.ownedPurchases] and a purchase flow through [BillingClient.purchaseFlow].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(
    val originalJson: String,
    val signature: String,
    val purchaseToken: String,
    val products: List<String>,
    val purchaseState: Int = PurchaseState.PURCHASED,
    val isAcknowledged: Boolean = false,
    val orderId: String? = null,
    val purchaseTime: Long = 0,
    val developerPayload: String = "",
) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** A product the store sells, with its one-time price or its subscription's offers. */
class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String, val billingPeriod: String)
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String?) {
        class Builder {
            private var oldPurchaseToken: String? = null
            fun setOldPurchaseToken(oldPurchaseToken: String) = apply { this.oldPurchaseToken = oldPurchaseToken }
            fun build() = SubscriptionUpdateParams(oldPurchaseToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }
        fun build() = BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    var connectionState: Int = ConnectionState.DISCONNECTED
        private set

    val isReady: Boolean
        get() = connectionState == ConnectionState.CONNECTED

    /**
     * Connects at once and calls the listener before returning, unlike the library, which binds to
     * Play's billing service and reports later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    /**
     * The feature argument is ignored: every feature gives OK while connected, whereas the library
     * answers for the feature asked about.
     */
    fun isFeatureSupported(feature: String) = BillingResult(
        if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED
    )

    /** Unless a test gave a [purchaseFlow], no purchase completes: the flow answers USER_CANCELED. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchases = purchaseFlow?.invoke(params)
        // The listener runs within this call, before it returns, unlike the library, which reports
        // after Play's purchase screen closes; the activity is not used.
        listener.onPurchasesUpdated(
            if (purchases != null) BillingResult(BillingResponseCode.OK)
            else BillingResult(BillingResponseCode.USER_CANCELED, "stand-in: no purchase"),
            purchases?.toMutableList(),
        )
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun owned(productType: String) = ownedPurchases.filter { it.second == productType }.map { it.first }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * Building without a listener gives a client whose listener does nothing, and
         * enablePendingPurchases is never required, whereas the library's build throws in both
         * cases.
         */
        fun build() = BillingClient(listener ?: PurchasesUpdatedListener { _, _ -> })
    }

    companion object {
        /** The purchases this device owns, with their product type: none, unless a test adds them. */
        val ownedPurchases = mutableListOf<Pair<Purchase, String>>()

        /** What a purchase flow buys (null: the user cancels); unset, no purchase completes, unless a test sets it. */
        @Volatile
        var purchaseFlow: ((BillingFlowParams) -> List<Purchase>?)? = null

        /** The products the store sells: the data file's. */
        val catalogue: List<ProductDetails> by lazy {
            val json = BillingClient::class.java.getResourceAsStream("/stubs/play-catalogue.json")!!.use { it.readBytes() }
            com.google.gson.JsonParser.parseString(json.decodeToString()).asJsonArray.map { it.asJsonObject }.map {
                val price = it["price"].asString
                val micros = it["priceAmountMicros"].asLong
                val currency = it["priceCurrencyCode"].asString
                val period = it["billingPeriod"]?.asString
                ProductDetails(
                    it["productId"].asString, it["productType"].asString, it["title"].asString,
                    ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency).takeIf { period == null },
                    period?.let { billingPeriod ->
                        listOf(ProductDetails.SubscriptionOfferDetails(
                            "offer-" + it["productId"].asString,
                            ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(price, micros, currency, billingPeriod))),
                        ))
                    },
                )
            }
        }

        /**
         * The context is ignored.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/**
 * Always answers OK with the owned purchases of that type, even before startConnection, unlike the
 * library, which reports a disconnected service.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), owned(params.productType))

/** The catalogue's products that were asked for, of the type asked for. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    BillingClient.catalogue.filter { details ->
        params.productList.any { it.productId == details.productId && it.productType == details.productType }
    },
)

/**
 * Always OK, whatever the token, and no purchase's isAcknowledged changes.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingResult(BillingClient.BillingResponseCode.OK)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val owned = BillingClient.ownedPurchases.removeAll { it.first.purchaseToken == params.purchaseToken }
    return ConsumeResult(
        BillingResult(if (owned) BillingClient.BillingResponseCode.OK else BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
        params.purchaseToken.takeIf { owned },
    )
}
