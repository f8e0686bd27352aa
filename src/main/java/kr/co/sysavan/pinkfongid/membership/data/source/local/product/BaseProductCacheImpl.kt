/*
 * Caches a product page's banner, notices and pre-live flag in Pref as Gson JSON strings, while
 * subclasses add the typed product list under the shared PRODUCT key. Each getter reads and parses
 * its key on every access, so nothing is held in memory. Each setter writes JSON, or removes the
 * key when given null.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref

abstract class BaseProductCacheImpl<T : Product>(private val pref: Pref) : ProductCache<T> {
    protected val gson: Gson = pref.getGson()

    override val banner: ImageUrl?
        get() = pref.getString(BANNER)?.let {
            val type = TypeToken.getParameterized(ImageUrl::class.java).type
            gson.fromJson<ImageUrl?>(it, type)
        }

    override val notices: List<Notice>?
        get() = pref.getString(NOTICE)?.let {
            // The element type is passed explicitly so that Gson builds Notice objects rather than
            // generic maps.
            val type = TypeToken.getParameterized(List::class.java, Notice::class.java).type
            gson.fromJson<List<Notice>?>(it, type)
        }

    override val isPreLiveMode: Boolean get() = pref.getBoolean(PRE_LIVE_MODE)

    override fun setBanner(item: ImageUrl?) {
        if (item == null) {
            pref.remove(BANNER)
        } else {
            pref.setString(BANNER, gson.toJson(item))
        }
    }

    override fun setNotices(items: List<Notice>?) {
        if (items == null) {
            pref.remove(NOTICE)
        } else {
            pref.setString(NOTICE, gson.toJson(items))
        }
    }

    override fun setPreLiveMode(isPreLive: Boolean) {
        pref.setBoolean(PRE_LIVE_MODE, isPreLive)
    }

    // The pre-live flag is kept; only cached page content is removed.
    override fun clear() {
        pref.remove(BANNER)
        pref.remove(NOTICE)
        pref.remove(PRODUCT)
    }

    /**
     * True only when none of the three keys holds a value that parses to non-null. The pre-live
     * flag is not considered.
     */
    override fun checkCacheNull() = banner == null && products == null && notices == null

    companion object {
        /**
         * These keys are shared with subclasses. PRODUCT is written only by their setProducts,
         * while clear here removes it.
         */
        const val BANNER = "banner_v2"
        const val PRODUCT = "product_v2"
        const val NOTICE = "notice_v2"
        const val PRE_LIVE_MODE = "pre_live_mode"
    }
}
