/*
 * Describes a restore-purchases request for Google or Amazon. Each form is made by its own
 * builder, whose build() passes itself to a private constructor that copies the values. The
 * callback is optional on both forms. Amazon also carries a reset flag.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class RestoreParams : Params() {

    abstract val callback: ((result: Result<IAPReceipts>) -> Unit)?

    class Google private constructor(builder: Builder) : RestoreParams() {
        // This is null when the builder never received setCallback.
        override val callback = builder.getCallback()

        class Builder : Params.Builder<Builder>() {
            private var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
            fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit) = apply { this.callback = callback }
            fun getCallback() = callback

            override fun build(): Google = Google(this)
        }
    }

    class Amazon private constructor(builder: Builder) : RestoreParams() {
        override val callback = builder.getCallback()
        /**
         * This stays false unless setReset(true) was called before build().
         */
        val isReset = builder.isReset()

        class Builder : Params.Builder<Builder>() {
            private var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
            fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit) = apply { this.callback = callback }
            fun getCallback() = callback

            // The flag defaults to false, so a restore is not a reset unless asked.
            private var isReset = false
            fun setReset(isReset: Boolean) = apply { this.isReset = isReset }
            fun isReset() = isReset

            override fun build(): Amazon = Amazon(this)
        }
    }
}
