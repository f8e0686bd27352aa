/*
 * Stores Product.Interactive lists as JSON under the base PRODUCT key and maps the cache to and
 * from ProductPage.Interactive. getPage builds the page from three separate reads, and setPage
 * writes each part through its own setter.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product.interactive

import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.BaseProductCacheImpl

internal class InteractiveCacheImpl(private val pref: Pref) : BaseProductCacheImpl<Product.Interactive>(pref) {
    override val products: List<Product.Interactive>?
        get() = pref.getString(PRODUCT)?.let {
            val type = TypeToken.getParameterized(List::class.java, Product.Interactive::class.java).type
            gson.fromJson<List<Product.Interactive>?>(it, type)
        }

    override fun getPage(): ProductPage = ProductPage.Interactive(banner, products, notices)

    override fun setProducts(items: List<Product.Interactive>?) {
        if (items == null) {
            pref.remove(PRODUCT)
        } else {
            pref.setString(PRODUCT, gson.toJson(items))
        }
    }

    override fun setPage(item: ProductPage?) {
        // Any other page type throws IllegalArgumentException before anything is written.
        require(item == null || item is ProductPage.Interactive) { "Failed requirement." }
        if (item == null) {
            // A null page removes banner, notices and products, but the pre-live flag stays.
            clear()
        } else {
            // This cast cannot fail once the require above has passed. A null part of the page
            // removes only its own key.
            item as ProductPage.Interactive
            setBanner(item.banner)
            setNotices(item.notices)
            setProducts(item.products)
        }
    }
}
