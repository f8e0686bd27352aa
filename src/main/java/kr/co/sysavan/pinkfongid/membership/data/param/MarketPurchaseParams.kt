/*
 * Describes a purchase of one product on the Amazon or Google store, with an optional callback
 * that receives the receipts result. Amazon is a plain data class. Each Google variant is made by
 * a builder that holds an Activity, and build() passes that builder to a private constructor. The
 * constructor copies the builder's values and throws if no product was set.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {

    /**
     * Every variant exposes the product and the callback, so code holding the sealed base type can
     * read both without checking which store it targets.
     */
    abstract val product: String
    /**
     * The callback is nullable, so a purchase can be described without any listener for its
     * result.
     */
    abstract val callback: ((result: Result<IAPReceipts>) -> Unit)?

    data class Amazon(
            override val product: String,
            override val callback: ((result: Result<IAPReceipts>) -> Unit)?
    ) : MarketPurchaseParams()

    /**
     * Google variants add a type string, which each subclass fixes from InApp.GoogleType rather
     * than taking it from the caller.
     */
    sealed class Google : MarketPurchaseParams() {
        abstract val type: String

        // This is the Google in-app form. It is the only class shown that implements GoogleInApp,
        // which sets it apart from Subs.
        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {
            override val type = InApp.GoogleType.InApp.value
            val activity = builder.activity
            override val callback = builder.getCallback()
            /**
             * The check runs at construction, so calling build() without setProduct throws
             * IllegalStateException and product is never null afterwards.
             */
            override val product = builder.getProduct() ?: throw IllegalStateException("must be has product")

            class Builder(val activity: Activity) : Params.Builder<NonConsume.Builder>() {

                private var product: String? = null
                fun setProduct(product: String) = apply { this.product = product }
                fun getProduct() = product

                private var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
                fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit) = apply { this.callback = callback }
                fun getCallback() = callback

                override fun build(): NonConsume = NonConsume(this)
            }
        }

        class Subs private constructor(builder: Builder) : Google() {
            override val type = InApp.GoogleType.Subs.value
            val activity = builder.activity
            override val callback = builder.getCallback()
            override val product = builder.getProduct() ?: throw IllegalStateException("must be has product")
            /**
             * This is null unless setOldReceipt was given a value. As a var, it can still be
             * replaced after build().
             */
            var oldReceipt = builder.getOldReceipt()

            class Builder(val activity: Activity) : Params.Builder<Subs.Builder>() {

                private var product: String? = null
                // Unlike NonConsume, this setter accepts null, but a null product still makes
                // build() throw.
                fun setProduct(product: String?) = apply { this.product = product }
                fun getProduct() = product

                private var oldReceipt: OldReceipt.Google? = null
                fun setOldReceipt(oldReceipt: OldReceipt.Google?) = apply { this.oldReceipt = oldReceipt }
                fun getOldReceipt() = oldReceipt

                private var type: String? = null

                private var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
                fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit) = apply { this.callback = callback }
                fun getCallback() = callback

                override fun build(): Subs = Subs(this)
            }
        }

        // Because the interface is sealed, its implementations must sit in the same module and
        // package.
        sealed interface GoogleInApp
    }
}
