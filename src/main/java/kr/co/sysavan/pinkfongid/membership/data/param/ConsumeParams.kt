/*
 * Wraps the product to consume and the callback that receives the market's ConsumeResult, built
 * through Google.Builder.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result

/** The consumption of a bought item; [callback] gets the market's answer. */
sealed class ConsumeParams : Params() {

    abstract val product: String
    abstract val callback: ((result: Result<ConsumeResult>) -> Unit)?

    class Google private constructor(builder: Builder) : ConsumeParams() {
        override val product = builder.product
        // Read once from the builder when the object is built, so a callback set afterwards does
        // not reach this instance, and it stays null if never set.
        override val callback = builder.getCallback()

        class Builder(val product: String) : Params.Builder<Builder>() {
            private var callback: ((result: Result<ConsumeResult>) -> Unit)? = null
            fun setCallback(callback: (result: Result<ConsumeResult>) -> Unit) = apply { this.callback = callback }
            fun getCallback() = callback

            override fun build(): Google = Google(this)
        }
    }
}
