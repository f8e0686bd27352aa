package kr.co.sysavan.pinkfongid.membership.data

/** The purchase that a subscription replaces. */
sealed class OldReceipt {
    data class Google(val product: String, val purchaseToken: String) : OldReceipt() {
        companion object {
            /** Null unless [inApp] names both the old product and its purchase token. */
            fun create(inApp: InApp?): Google? {
                val product = inApp?.oldProduct ?: return null
                val purchaseToken = inApp.oldPurchaseToken ?: return null
                return Google(product, purchaseToken)
            }
        }
    }
}
