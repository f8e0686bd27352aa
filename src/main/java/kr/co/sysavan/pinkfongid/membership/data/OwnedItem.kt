/*
 * Models an item the membership server reports as owned, read from JSON by Gson through the
 * exposed serialized names, and filters a list of such items down to the unexpired ones by
 * comparing expiresAt with the current time.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An item the membership server says this account or device owns. Times are epoch seconds; an
 * [expiresAt] of 0 never expires (a bought item).
 */
@Keep
data class OwnedItem(
    @Expose @SerializedName("product") val product: String,
    @Expose @SerializedName("type") val type: String,
    @Expose @SerializedName("vskus") val vskus: List<String>?,
    @Expose @SerializedName("status") val status: Int,
    @Expose @SerializedName("purchased_at") val purchasedAt: Long,
    @Expose @SerializedName("started_at") val startedAt: Long,
    @Expose @SerializedName("expires_at") val expiresAt: Long,
    @Expose @SerializedName("renew_count") val renewCount: Int,
    @Expose @SerializedName("is_subscription") val isSubscription: Boolean,
    @Expose @SerializedName("is_auto_renewing") val isAutoRenewing: Boolean,
    @Expose @SerializedName("market") val market: String,
    @Expose @SerializedName("owner_uid") val ownerUid: String,
    @Expose @SerializedName("origin_purchase_token") val originPurchaseToken: String,
    @Expose @SerializedName("order_id") val orderId: String?,
    @Expose @SerializedName("offline_expires_at") val offlineExpiresAt: Long,
    @Expose @SerializedName("is_trial") val isTrial: Boolean,
)

/** The items that have not expired. */
fun List<OwnedItem>.filterActive(): List<OwnedItem> {
    /**
     * Milliseconds are cut to whole seconds to match expiresAt, so 5999 ms becomes 5.
     */
    val now = System.currentTimeMillis() / 1000
    /**
     * Zero keeps an item for good; otherwise an item is kept only while its expiry is strictly
     * later than now, so one expiring in this very second is dropped. The list's order is kept.
     */
    return filter { it.expiresAt == 0L || it.expiresAt > now }
}
