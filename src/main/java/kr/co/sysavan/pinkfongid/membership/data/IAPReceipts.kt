/*
 * Wraps per-store receipt data as the receipt_data payload, with an Amazon sandbox flag.
 * toTokenHash condenses all receipt tokens into one hex digest.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.math.BigInteger
import java.security.MessageDigest
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {

    abstract val receiptData: IAPReceiptData

    data class Google(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * isSandBox defaults to true only when the configured market is Amazon with isSandbox set, and
     * any other market gives false.
     */
    data class Amazon(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Amazon,
        @SerializedName("sandbox")
        val isSandBox: Boolean = (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox == true
    ) : IAPReceipts()
}

@Suppress("UNUSED")
fun IAPReceipts.toTokenHash(): String {
  // Sorting makes the hash independent of receipt order, so tokens [b, a] and [a, b] both hash
  // "ab".
  val hashTarget = receiptData.receipts.map { it.token }.sorted().joinToString("")
  val digest = MessageDigest.getInstance("SHA-512")
  digest.reset()
  digest.update(hashTarget.toByteArray())
  // %0128x left-pads to 128 hex digits, the full 512 bits, so leading zero bytes are kept.
  return String.format("%0128x", BigInteger(1, digest.digest()))
}
