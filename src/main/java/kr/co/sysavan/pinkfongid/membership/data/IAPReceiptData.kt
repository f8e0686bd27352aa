/*
 * Groups per-store receipts under a shared receipts list, with the Amazon form adding a user_id
 * alongside them.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

sealed class IAPReceiptData {

    abstract val receipts: List<IAPReceipt>

    data class Google(
        @SerializedName("receipts")
        override val receipts: List<IAPReceipt.Google>
    ): IAPReceiptData()

    data class Amazon(
        @SerializedName("user_id")
        val userId: String,
        @SerializedName("receipts")
        override val receipts: List<IAPReceipt.Amazon>
    ): IAPReceiptData()
}
