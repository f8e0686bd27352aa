/*
 * Describes a purchase for one store: Amazon is a plain data class of product and callback, and
 * the Google shapes are built by builders that also carry the Activity the purchase starts from.
 * The Google builders hand their values to private constructors at build, and both throw
 * IllegalStateException when no product was set. Subs adds an optional OldReceipt.Google for the
 * purchase it replaces, and NonConsume is marked by the GoogleInApp interface.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * A purchase the host asks for; [callback] gets the owned VSKUs afterwards.
 */
sealed class PurchaseParams : Params() {

    abstract val product: String
    abstract val callback: ((result: Result<List<String>>) -> Unit)?

    data class Amazon(
            override val product: String,
            override val callback: ((result: Result<List<String>>) -> Unit)? = null
    ) : PurchaseParams()

    sealed class Google : PurchaseParams() {

        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {
            val activity = builder.activity
            override val callback = builder.getCallback()
            /**
             * The throw happens during construction, so build on a builder without setProduct
             * fails instead of yielding a purchase with no product.
             */
            override val product = builder.getProduct() ?: throw IllegalStateException("must be has product")

            class Builder(val activity: Activity) : Params.Builder<NonConsume.Builder>() {

                private var product: String? = null
                fun setProduct(product: String) = apply { this.product = product }
                fun getProduct() = product

                private var callback: ((result: Result<List<String>>) -> Unit)? = null
                fun setCallback(callback: (result: Result<List<String>>) -> Unit) = apply { this.callback = callback }
                fun getCallback() = callback

                override fun build(): NonConsume = NonConsume(this)
            }
        }

        class Subs private constructor(builder: Builder) : Google() {
            val activity = builder.activity
            override val callback = builder.getCallback()
            override val product = builder.getProduct() ?: throw IllegalStateException("must be has product")
            /**
             * May stay null; OldReceipt.Google.create returns null unless both the old product and
             * its purchase token are present, so passing its result straight in leaves this unset.
             */
            val oldReceipt = builder.getOldReceipt()

            class Builder(val activity: Activity) : Params.Builder<Subs.Builder>() {

                private var product: String? = null
                // Unlike the NonConsume setter this takes a nullable product, so a null is
                // accepted here and only fails at build.
                fun setProduct(product: String?) = apply { this.product = product }
                fun getProduct() = product

                private var oldReceipt: OldReceipt.Google? = null
                fun setOldReceipt(oldReceipt: OldReceipt.Google?) = apply { this.oldReceipt = oldReceipt }
                fun getOldReceipt() = oldReceipt

                private var callback: ((result: Result<List<String>>) -> Unit)? = null
                fun setCallback(callback: (result: Result<List<String>>) -> Unit) = apply { this.callback = callback }
                fun getCallback() = callback

                override fun build(): Subs = Subs(this)
            }
        }

        sealed interface GoogleInApp
    }
}
