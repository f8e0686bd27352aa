/*
 * Holds only the callback for a sync of owned items, set on the builder and copied once at build;
 * it stays null if setCallback is never called.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

/** A sync of the owned items; [callback] gets the owned VSKUs. */
class SyncParams private constructor(builder: Builder) : Params() {
    val callback = builder.getCallback()

    class Builder : Params.Builder<Builder>() {
        private var callback: ((result: Result<List<String>>) -> Unit)? = null
        fun setCallback(callback: (result: Result<List<String>>) -> Unit) = apply { this.callback = callback }
        fun getCallback() = callback

        override fun build(): SyncParams = SyncParams(this)
    }
}
