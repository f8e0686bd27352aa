/*
 * Carries the product ids to look up in a store and the callback that receives their details. Each
 * store's shape has its own builder, whose build passes itself to a private constructor that
 * copies the values once. The Google shape also needs a product type and throws on build without
 * one, while the Amazon shape has no type.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result

/** A market lookup of product details; [callback] gets them. */
sealed class ProductDetailParams : Params() {

    abstract val productList: List<String>
    abstract val callback: ((result: Result<List<ProductDetail>>) -> Unit)?

    class Google private constructor(builder: Builder) : ProductDetailParams() {
        override val productList = builder.getProductList()
        override val callback = builder.getCallback()
        // build fails with IllegalStateException when setType was never called, so setType must
        // come before build.
        val type = builder.getType() ?: throw IllegalStateException("must be has type")

        class Builder : Params.Builder<Builder>() {
            // The default is an empty list, so a lookup built without setProductList asks for no
            // products.
            private var productList: List<String> = emptyList()
            fun setProductList(productList: List<String>) = apply { this.productList = productList }
            fun getProductList() = productList

            private var type: String? = null
            fun setType(type: String) = apply { this.type = type }
            fun getType() = type

            private var callback: ((result: Result<List<ProductDetail>>) -> Unit)? = null
            fun setCallback(callback: (result: Result<List<ProductDetail>>) -> Unit) = apply { this.callback = callback }
            fun getCallback() = callback

            override fun build(): Google = Google(this)
        }
    }

    /**
     * Same as the Google shape but with no type, so its build never throws.
     */
    class Amazon private constructor(builder: Builder) : ProductDetailParams() {
        override val productList = builder.getProductList()
        override val callback = builder.getCallback()

        class Builder : Params.Builder<Builder>() {
            private var productList: List<String> = emptyList()
            fun setProductList(productList: List<String>) = apply { this.productList = productList }
            fun getProductList() = productList

            private var callback: ((result: Result<List<ProductDetail>>) -> Unit)? = null
            fun setCallback(callback: (result: Result<List<ProductDetail>>) -> Unit) = apply { this.callback = callback }
            fun getCallback() = callback

            override fun build(): Amazon = Amazon(this)
        }
    }
}
