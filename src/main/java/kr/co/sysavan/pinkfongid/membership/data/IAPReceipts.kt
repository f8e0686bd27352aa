package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {

    abstract val receiptData: IAPReceiptData

    data class Google(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * sandbox is true only when the configured market is Amazon with isSandbox set. It is read
     * once, at construction.
     */
    data class Amazon(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Amazon,
        @SerializedName("sandbox")
        val isSandBox: Boolean = (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox == true
    ) : IAPReceipts()
}
