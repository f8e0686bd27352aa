/*
 * Caches one product page per server as Gson JSON in Storage, plus a pre-live flag under its own
 * key. The Pinkfongtv server uses the ptv key and every other server the interactive key; getPage
 * decodes into the matching ProductPage subclass and drops the stored string when decoding fails.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage

internal class ProductCacheImpl(
    private val storage: Storage,
    private val server: Config.Server
) : ProductCache {
    private val gson: Gson = Gson()

    override fun getPage(): ProductPage? {
        val productPageForType = if (server is Config.Server.Pinkfongtv) {
            "ptv_page_v4"
        } else {
            "interactive_page_v4"
        }
        val productPageString = storage.getString(productPageForType, null) ?: return null
        // The concrete class is needed because ProductPage is read as Ptv or Interactive; any
        // other server type throws here, but only after a stored string was found.
        val productPageClass = when (server) {
            is Config.Server.Pinkfongtv -> ProductPage.Ptv::class.java
            is Config.Server.Interactive -> ProductPage.Interactive::class.java
            else -> throw IllegalArgumentException()
        }
        val productPageType: Type = TypeToken.getParameterized(productPageClass).type
        return try {
            gson.fromJson<ProductPage>(productPageString, productPageType)
        } catch (e: Exception) {
            e.printStackTrace()
            storage.setString(productPageForType, null)
            null
        }
    }

    override fun setPage(value: ProductPage?) {
        val productPageForType = if (server is Config.Server.Pinkfongtv) {
            "ptv_page_v4"
        } else {
            "interactive_page_v4"
        }
        // A null page is written as the JSON text null, which getPage later decodes back to null;
        // clear relies on this.
        storage.setString(productPageForType, gson.toJson(value))
    }

    override fun isPreLive(): Boolean {
        return storage.getBoolean("pre_live_mode_v3", false)
    }

    override fun setPreLive(value: Boolean) {
        storage.setBoolean("pre_live_mode_v3", value)
    }

    override fun clear() {
        setPage(null)
    }
}
