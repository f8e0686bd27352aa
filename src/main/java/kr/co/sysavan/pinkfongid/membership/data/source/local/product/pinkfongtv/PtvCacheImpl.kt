/*
 * Holds the Product.Ptv variant of the product cache. It keeps the product list as JSON under the
 * base PRODUCT key and converts the cache to and from ProductPage.Ptv.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product.pinkfongtv

import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.BaseProductCacheImpl

internal class PtvCacheImpl(private val pref: Pref) : BaseProductCacheImpl<Product.Ptv>(pref) {
    override val products: List<Product.Ptv>?
        get() = pref.getString(PRODUCT)?.let {
            // With Product.Ptv as the element type, the same stored JSON is read as Ptv items.
            val type = TypeToken.getParameterized(List::class.java, Product.Ptv::class.java).type
            gson.fromJson<List<Product.Ptv>?>(it, type)
        }

    override fun getPage(): ProductPage = ProductPage.Ptv(banner, products, notices)

    override fun setProducts(items: List<Product.Ptv>?) {
        if (items == null) {
            pref.remove(PRODUCT)
        } else {
            pref.setString(PRODUCT, gson.toJson(items))
        }
    }

    override fun setPage(item: ProductPage?) {
        // Pages of another type are rejected with IllegalArgumentException, so nothing is cached
        // from them.
        require(item == null || item is ProductPage.Ptv) { "Failed requirement." }
        if (item == null) {
            // Only cached content is removed here, and the pre-live flag is kept.
            clear()
        } else {
            item as ProductPage.Ptv
            // Banner, notices and products are written one by one, and a null field removes its
            // key.
            setBanner(item.banner)
            setNotices(item.notices)
            setProducts(item.products)
        }
    }
}
