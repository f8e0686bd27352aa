/*
 * Turns a Product into a store-specific purchase request, or null when it cannot be bought.
 * Google.create branches on the Product subtype. An Interactive product becomes a Subs or an
 * NcItem depending on its type string. A Ptv product always becomes a Subs. Amazon.create only
 * wraps the product id.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest:Request{
    /**
     * Google requests hold the Activity used to launch the purchase, and each variant gives type a
     * default that callers normally leave as is.
     */
    sealed class Google:PurchaseRequest(){
        abstract val activity:Activity
        abstract val product:String
        abstract val type:String

        data class NcItem(
            override val activity: Activity,
            override val product: String,
            override val type: String = InApp.GoogleType.InApp.value
        ):Google()

        data class Subs(
            override val activity: Activity,
            override val product: String,
            val oldReceipt:OldReceipt.Google? = null,
            override val type: String = InApp.GoogleType.Subs.value
        ):Google()

        companion object {
            fun create(activity: Activity, product:Product): PurchaseRequest?{
                return when(product){
                    is Product.Interactive -> createForInteractive(activity, product)
                    is Product.Ptv -> createForPtv(activity, product)
                }
            }

            private fun createForInteractive(activity: Activity, product: Product.Interactive): PurchaseRequest?{
                // Without inApp data, nothing is built and the type string is never examined.
                val inApp = product.inApp ?: return null
                return when(product.type){
                    // The Subs request also gets an OldReceipt.Google made from the same inApp
                    // data.
                    Product.Interactive.Type.TotalSubs.value ->
                            Subs(
                                activity = activity,
                                product = inApp.product,
                                oldReceipt = OldReceipt.Google.create(product.inApp)
                            )
                    // Any other type string, such as an unknown one, yields null rather than a
                    // guessed request.
                    Product.Interactive.Type.NcItem.value -> NcItem(activity = activity, product = inApp.product)
                    else -> null
                }
            }

            /**
             * Ptv products skip the type check and are always treated as subscriptions.
             */
            private fun createForPtv(activity: Activity, product: Product.Ptv): PurchaseRequest?{
                val inApp = product.inApp ?: return null
                return Subs(
                    activity = activity,
                    product = inApp.product,
                    oldReceipt = OldReceipt.Google.create(product.inApp)
                )
            }

        }

    }

    data class Amazon(
        val product:String
    ):PurchaseRequest(){
        companion object {
            fun create(product: Product): PurchaseRequest?{
                // Null if either inApp or its product id is null.
                return product.inApp?.product?.let {
                    Amazon(product = it)
                }
            }
        }
    }

}
