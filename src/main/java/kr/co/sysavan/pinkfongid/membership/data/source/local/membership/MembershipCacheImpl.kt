/*
 * Caches the user's owned items, an rg token, a token hash and an offline expiry time in Storage,
 * keeping owned items as Gson JSON. getOwnedItems returns items only while the offline expiry,
 * stored in epoch seconds, lies in the future; otherwise it wipes the cached items. Items that
 * fail to parse are also wiped, and the list is rewritten when filterActive drops entries.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.sscore.SSLogger

internal class MembershipCacheImpl(
    private val storage: Storage
) : MembershipCache {
    private val gson: Gson = Gson()

    /**
     * Returns null and clears the items when the expiry is unset or past, or when the JSON can't
     * be parsed; it returns null without clearing when nothing is stored.
     */
    override fun getOwnedItems(): List<OwnedItem>? {
        if (isExpiredOwnedItem()) {
            storage.setString(OWNED_ITEM, null)
            return null
        }

        val itemString = storage.getString(OWNED_ITEM, null)
        if (itemString == null) {
            runCatching { SSLogger.getLogger("Membership").debug("[Local owned item] is null") }
            return null
        }

        // The List<OwnedItem> type is built at runtime because Gson needs the element type to
        // deserialize a generic list.
        val itemType = TypeToken.getParameterized(List::class.java, OwnedItem::class.java).type
        val ownedItems: List<OwnedItem>? = try {
            gson.fromJson<List<OwnedItem>>(itemString, itemType)
                .also {
                    runCatching { SSLogger.getLogger("Membership").debug("[Local owned item] $it") }
                }
        } catch (e: Exception) {
            e.printStackTrace()
            storage.setString(OWNED_ITEM, null)
            return null
        }
        // A cleared list is stored as the JSON null.
        val activeOnly = (ownedItems ?: return null).filterActive()
        // Writes back only when filterActive removed something, e.g. 3 stored items with 1
        // inactive get saved as the remaining 2.
        if (ownedItems.size != activeOnly.size) {
            storage.setString(OWNED_ITEM, gson.toJson(activeOnly))
        }
        return activeOnly
    }

    override fun setOwnedItems(value: List<OwnedItem>?) {
        storage.setString(OWNED_ITEM, gson.toJson(value))
    }

    override fun getRgToken(): String? {
        return storage.getString(RG_TOKEN, null)
    }

    override fun setRgToken(value: String?) {
        storage.setString(RG_TOKEN, value)
    }

    override fun getTokenHash(): String? {
        return storage.getString(TOKEN_HASH, null)
    }

    override fun setTokenHash(value: String?) {
        storage.setString(TOKEN_HASH, value)
    }

    /**
     * False when no hash is stored; otherwise true only for an exact string match.
     */
    override fun isRegister(tokenHash: String): Boolean {
        val tokenHashString = storage.getString(TOKEN_HASH, null) ?: return false
        return tokenHash == tokenHashString
    }

    override fun getOfflineExpiresDate(): Long {
        return storage.getLong(OFFLINE_EXPIRES_DATE, -1)
    }

    override fun setOfflineExpiresDate(value: Long) {
        storage.setLong(OFFLINE_EXPIRES_DATE, value)
    }

    private fun isExpiredOwnedItem(): Boolean {
        val offlineExpiryDate = storage.getLong(OFFLINE_EXPIRES_DATE, -1)
        // -1 is the unset marker used by getOfflineExpiresDate and clear, and it counts as
        // expired.
        if (offlineExpiryDate == -1L) {
            runCatching { SSLogger.getLogger("Membership").debug("[Is expired owned] null") }
            return true
        }

        // the expiry date is compared in epoch seconds
        val now = System.currentTimeMillis() / 1000
        // Example: an expiry of 1700000000 and a currentTimeMillis of 1700000005123 give now =
        // 1700000005, so the items are expired; an expiry equal to now is not.
        val result = offlineExpiryDate < now
        runCatching { SSLogger.getLogger("Membership").debug("[Is expired owned] owned item is expired? $result") }
        return result
    }

    override fun clear() {
        setOwnedItems(null)
        setOfflineExpiresDate(-1)
        setRgToken(null)
        setTokenHash(null)
    }

    companion object {
        const val OWNED_ITEM = "owned_item_v2"
        const val RG_TOKEN = "rg_token_v2"
        const val TOKEN_HASH = "token_hash_v2"
        const val OFFLINE_EXPIRES_DATE = "offline_expires_date_v2"
    }
}
