/*
 * Models Google and Amazon store receipts under a common product/token pair. Gson annotations map
 * fields to JSON names, and Gson skips @Transient fields, so only product, token and, for Google,
 * type are serialized.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.util.Date

sealed class IAPReceipt {

    abstract val product: String
    abstract val token: String

    data class Google(
        @SerializedName("iap_id")
        override val product: String,
        @SerializedName("token")
        override val token: String,
        @SerializedName("type")
        val productType: String,
        @Transient
        val orderId: String?,
        @Transient
        val purchaseTime: Long?,
        @Transient
        val developerPayload: String?
    ) : IAPReceipt()

    data class Amazon(
        @SerializedName("product_id")
        override val product: String,
        @SerializedName("receipt_id")
        override val token: String,
        @Transient
        val purchaseDate: Date
    ) : IAPReceipt()

}
