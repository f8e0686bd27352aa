package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/** The last product page of the current server, and the pre-live switch. */
interface ProductCache {
    fun getPage(): ProductPage?
    fun setPage(value: ProductPage?)
    fun isPreLive(): Boolean
    fun setPreLive(value: Boolean)
    fun clear()
}
