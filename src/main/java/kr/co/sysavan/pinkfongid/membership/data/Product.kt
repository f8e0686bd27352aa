/*
 * Models two kinds of membership product, Interactive and Ptv, read from JSON through Gson
 * annotations, and answers questions about lists of them. Each product carries a raw
 * purchase_status string, and every status getter compares it with the value of one enum case. The
 * binding flags combine isSubscribed, isBindingCurrentId, hasOwnerUID and the type string. Price
 * details are attached after parsing: allProducts collects the inApp and originalPriceInApp
 * product strings, and mergePrice copies the matching ProductDetail objects into saleDetail and
 * originalDetail. The has* and getProduct extensions then scan the list.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Sealed, so a when over a Product can only meet Interactive or Ptv. Both subclasses read the
 * shared members from the same JSON keys.
 */
sealed class Product {
    abstract val displayId: String
    abstract val productId: String
    abstract val status: String
    abstract val title: String
    abstract val ownedItem: OwnedItem?
    abstract val latestUpdate: Long
    abstract val badge: String?
    abstract val type: String
    /**
     * Read from is_binding_by_current_pid. Together with isSubscribed and hasOwnerUID it decides
     * which binding flag below holds.
     */
    abstract val isBindingCurrentId: Boolean
    abstract val thumbnail: ImageUrl?
    abstract val isPurchasable: Boolean
    /**
     * Mutable, unlike most members. Every status getter reads it on each call, so assigning a new
     * value changes isScheduledSale and the other status flags at once.
     */
    abstract var purchaseStatus: String?
    abstract val inApp: InApp?
    abstract val sequence: Int
    abstract val originalPriceInApp: InApp?
    abstract val isSubscribed: Boolean
    abstract val isStress: Boolean
    abstract val isSpeechBubble: Boolean
    abstract val hasOwnerUID: Boolean
    /**
     * Not read from JSON, since Gson skips transient fields by default. mergePrice fills it from
     * the detail whose productId equals originalPriceInApp.product, but only while it is still
     * null.
     */
    abstract var originalDetail: ProductDetail?
    abstract var saleDetail: ProductDetail?

    abstract val isBindingTotalSubsByAnyId: Boolean
    /**
     * Both subclasses require isSubscribed, a total-subs type, hasOwnerUID true and
     * isBindingCurrentId false. A subscribed total-subs product without an owner uid and not bound
     * to the current id is neither other-id nor current-id bound, but still counts for
     * isBindingTotalSubsByAnyId.
     */
    abstract val isBindingTotalSubsByOtherId: Boolean
    abstract val isBindingTotalSubsByCurrentId: Boolean
    /**
     * Requires isBindingTotalSubsByCurrentId and also a purchaseStatus equal to
     * subscribed_from_other_stores.
     */
    abstract val isBindingTotalSubsByOtherStore: Boolean
    /**
     * Derived from purchaseStatus alone, not from the status or badge fields.
     */
    abstract val isScheduledSale: Boolean

    /**
     * The badge property holds a raw string, so compare it with a case's value rather than with
     * the enum itself.
     */
    enum class Badge(val value: String) {
        Recommend("recommend"),
        Sale("sale"),
        Event("event"),
        Popular("popular"),
        None("none")
    }

    /**
     * Has no members. It only lets the PurchasableStatus and UnPurchasableStatus enums of both
     * subclasses share one type.
     */
    interface PurchaseStatus

    /**
     * Constructor arguments are mapped to JSON keys by SerializedName. type has no default, so it
     * is the only argument that code constructing one directly must pass.
     */
    data class Interactive(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_binding_by_current_pid") override val isBindingCurrentId: Boolean = false,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("seq") override val sequence: Int = -1,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("is_stress") override val isStress: Boolean = false,
        @Expose @SerializedName("purchase_type") val subscriptionPeriod: String? = null,
        @Expose @SerializedName("is_speech_bubble") override val isSpeechBubble: Boolean = false,
        @Expose @SerializedName("has_owner_uid") override val hasOwnerUID: Boolean = false,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Transient override var originalDetail: ProductDetail? = null,
        @Transient override var saleDetail: ProductDetail? = null
    ) : Product() {
        // isTotalSubs and isNcItem compare the raw type string with these values. Any other string
        // makes both false.
        enum class Type(val value: String) {
            NcItem("nc-item"),
            TotalSubs("total-subs")
        }

        // Each value is the exact purchase_status string that the matching getter below compares
        // against.
        enum class PurchasableStatus(val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicated_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login")
        }

        // isPurchasable is a separate JSON field and is not derived from this grouping.
        enum class UnPurchasableStatus(val value: String) : PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            NotSupportedCountry("not_supported_country"),
            SubscribedSubsRequireLogin("subscribed_subs_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedTotalSubsByCurrentPidAndRequireLogin("subscribed_subs_total_by_current_pid_and_require_login"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_subs_total_by_other_pid_and_require_login"),
            PurchasedNcItemByOtherPidAndRequireLogin("purchased_nc_item_by_other_pid_and_require_login"),
            AlreadySubscribed("already_subscribed"),
            AlreadyPurchased("already_purchased")
        }

        // Equality is by product id only
        override fun equals(other: Any?): Boolean {
            // The is check also rejects Ptv, so an Interactive never equals a Ptv, even with the
            // same productId. Two Interactive objects with the same id but different statuses are
            // equal, so a set keeps only one of them.
            if (other != null && other is Interactive) {
                return productId == other.productId
            }
            return false
        }

        // Built from productId only, so it stays consistent with equals. For example, two products
        // with id "a" and different titles both hash to "a".hashCode() * 31.
        override fun hashCode(): Int = productId.hashCode() * 31

        val isTotalSubs: Boolean get() = type == Type.TotalSubs.value
        val isNcItem: Boolean get() = type == Type.NcItem.value
        // A null purchaseStatus makes this and every other status getter false.
        val isDifferentMarket: Boolean get() = purchaseStatus == PurchasableStatus.DifferentMarket.value
        val isMultiSubscribe: Boolean get() = purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        override val isScheduledSale: Boolean get() = purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        val isReadyForDownUpGrade: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        val isSubscribedFromOtherStores: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        val isReadyForDownUpGradeFromOtherStore: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        val isNotSupportedCountry: Boolean get() = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        val isSubscribedTotalSubsButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
        val isSubscribedTotalSubsByOtherPidButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
        val isRequireLoginWhenPurchaseSubs: Boolean get() = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        val isUnSubscribedSubsRequireLogin: Boolean get() = purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.value
        val isPurchasedNcItemByOtherPidButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value
        val isSubscribedSubsTotalByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        val isSubscribedSubsTotalByCurrentPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value
        val isSubscribedTotalSubsByOtherPid: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        val isPurchasedNcItemByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value
        val isSubscribedSubsRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedSubsRequireLogin.value
        val isAlreadySubscribed: Boolean get() = purchaseStatus == UnPurchasableStatus.AlreadySubscribed.value
        val isAlreadyPurchased: Boolean get() = purchaseStatus == UnPurchasableStatus.AlreadyPurchased.value

        // Ignores isBindingCurrentId and hasOwnerUID. This is the flag that hasTotalSubs scans
        // for.
        override val isBindingTotalSubsByAnyId: Boolean get() = isSubscribed.and(isTotalSubs)
        override val isBindingTotalSubsByOtherId: Boolean get() = isSubscribed.and(!isBindingCurrentId).and(hasOwnerUID).and(isTotalSubs)
        override val isBindingTotalSubsByCurrentId: Boolean get() = isSubscribed.and(isBindingCurrentId).and(isTotalSubs)
        override val isBindingTotalSubsByOtherStore: Boolean get() = isBindingTotalSubsByCurrentId.and(isSubscribedFromOtherStores)
        val isBindingNcItemByCurrentId: Boolean get() = isSubscribed.and(isBindingCurrentId).and(isNcItem)
        // Unlike the total-subs other-id flag, this does not check hasOwnerUID. A subscribed
        // nc-item with isBindingCurrentId false counts even without an owner uid.
        val isBindingNcItemByOtherId: Boolean get() = isSubscribed.and(!isBindingCurrentId).and(isNcItem)

        // Test builds only: toasts the popup case for the current purchase status
        fun debugForPopup(context: Context) {
            // Returns before building the message, so outside test mode no toast is shown.
            if (!MembershipManager.isTest) {
                return
            }

            // Each branch compares purchaseStatus with a different string, so at most one branch
            // matches and the branch order does not change the result. A null or unlisted status
            // falls through to the else text.
            val msg = when {
                isDifferentMarket -> "[J] 팝업"
                isMultiSubscribe -> "[J] 팝업"
                isSubscribedTotalSubsButCanPurchase -> "[D] 팝업"
                isSubscribedTotalSubsByOtherPidButCanPurchase -> "[C-1] 팝업"
                isPurchasedNcItemByOtherPidButCanPurchase -> "[C-3] 팝업"
                isRequireLoginWhenPurchaseSubs -> "[W-1] 팝업"
                isUnSubscribedSubsRequireLogin -> "[W-2] 팝업"
                isSubscribedSubsRequireLogin -> "[W-3] 팝업"
                isScheduledSale -> "[L] 팝업"
                isReadyForDownUpGrade -> "[H] 팝업"
                isSubscribedFromOtherStores -> "[GEK] 팝업"
                isReadyForDownUpGradeFromOtherStore -> "[GEK] 팝업"
                isNotSupportedCountry -> "[A] 팝업"
                isSubscribedTotalSubsByOtherPid -> "[C-2] 팝업"
                isSubscribedSubsTotalByOtherPidAndRequireLogin -> "[Z-2] 팝업"
                isSubscribedSubsTotalByCurrentPidAndRequireLogin -> "[Z-1] 팝업"
                isPurchasedNcItemByOtherPidAndRequireLogin -> "[C-2] 팝업"
                isAlreadySubscribed -> "[GEK] 팝업"
                isAlreadyPurchased -> "[X] 팝업"
                else -> "[???] 팝업"
            }
            // toast is a Context extension imported from the membership util package.
            context.toast(msg)
        }

        // The four Boolean parameters shadow the properties of the same names inside this method.
        // logMsg therefore shows the caller's values, not this product's; for example true, false,
        // true, false gives "true | false | true | false". The branch choice still reads the
        // product's own purchaseStatus.
        fun debugForPopup(context: Context, isSubscribed: Boolean, isBindingOtherId: Boolean, isBindingCurrentId: Boolean, hasOwnerUID: Boolean) {
            // Built before the test check, so it is computed even when the method returns early.
            val logMsg = "$isSubscribed | $isBindingOtherId | $isBindingCurrentId | $hasOwnerUID"
            if (!MembershipManager.isTest) {
                return
            }

            // Same branch order as the one-argument overload, with logMsg appended to each label.
            val msg = when {
                isDifferentMarket -> "[J] 팝업 - $logMsg"
                isMultiSubscribe -> "[J] 팝업 - $logMsg"
                isSubscribedTotalSubsButCanPurchase -> "[D] 팝업 - $logMsg"
                isSubscribedTotalSubsByOtherPidButCanPurchase -> "[C-1] 팝업 - $logMsg"
                isPurchasedNcItemByOtherPidButCanPurchase -> "[C-3] 팝업 - $logMsg"
                isRequireLoginWhenPurchaseSubs -> "[W-1] 팝업 - $logMsg"
                isUnSubscribedSubsRequireLogin -> "[W-2] 팝업 - $logMsg"
                isSubscribedSubsRequireLogin -> "[W-3] 팝업 - $logMsg"
                isScheduledSale -> "[L] 팝업 - $logMsg"
                isReadyForDownUpGrade -> "[H] 팝업 - $logMsg"
                isSubscribedFromOtherStores -> "[GEK] 팝업 - $logMsg"
                isReadyForDownUpGradeFromOtherStore -> "[GEK] 팝업 - $logMsg"
                isNotSupportedCountry -> "[A] 팝업 - $logMsg"
                isSubscribedTotalSubsByOtherPid -> "[C-2] 팝업 - $logMsg"
                isSubscribedSubsTotalByOtherPidAndRequireLogin -> "[Z-2] 팝업 - $logMsg"
                isSubscribedSubsTotalByCurrentPidAndRequireLogin -> "[Z-1] 팝업 - $logMsg"
                isPurchasedNcItemByOtherPidAndRequireLogin -> "[Z-2] 팝업 - $logMsg"
                isAlreadySubscribed -> "[GEK] 팝업 - $logMsg"
                isAlreadyPurchased -> "[X] 팝업 - $logMsg"
                else -> "[???] 팝업 - $logMsg"
            }
            context.toast(msg)
        }
    }

    /**
     * Unlike Interactive, Ptv keeps the data-class equals and hashCode. Two Ptv objects are equal
     * only when every constructor property matches, including purchaseStatus and the transient
     * details. Changing one of those after adding the object to a hash set changes its hash.
     */
    data class Ptv(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("level") val level: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_binding_by_current_pid") override val isBindingCurrentId: Boolean = false,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("seq") override val sequence: Int = -1,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Expose @SerializedName("is_stress") override val isStress: Boolean = false,
        @Expose @SerializedName("is_speech_bubble") override val isSpeechBubble: Boolean = false,
        @Expose @SerializedName("has_owner_uid") override val hasOwnerUID: Boolean = false,
        @Transient override var originalDetail: ProductDetail? = null,
        @Transient override var saleDetail: ProductDetail? = null
    ) : Product() {
        // "total-subs" is the same string as Interactive.Type.TotalSubs, so isTotalSubs means the
        // same on both subclasses. isPtvSubs matches only "subs".
        enum class Type(val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs")
        }

        // Ptv has its own status enums. A status string is matched only through the getters of the
        // subclass that holds it.
        enum class PurchasableStatus(val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicate_subscribe"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase")
        }

        enum class UnPurchasableStatus(val value: String) : PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed")
        }

        // A null purchaseStatus makes every status getter false.
        val isDifferentMarket: Boolean get() = purchaseStatus == PurchasableStatus.DifferentMarket.value
        val isMultiSubscribe: Boolean get() = purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        override val isScheduledSale: Boolean get() = purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        val isReadyForDownUpGrade: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        val isReadyForDownUpGradeFromOtherStore: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        val isSubscribedFromOtherStores: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        val isNotSupportedCountry: Boolean get() = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        val isSubscribedSubsTotalByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        val isSubscribedTotalSubsByOtherPid: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        val isSubscribedTotalSubsByCurrentPidButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value
        val isSubscribedPtvSubsByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
        val isSubscribedPtvSubsByOtherPid: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value
        val isRequireLoginWhenPurchaseSubs: Boolean get() = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        val isAlreadySubsSubscribed: Boolean get() = purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.value

        // The total-subs flags follow the same rules as in Interactive. The ptv-subs variants
        // below apply the same pattern to type "subs".
        override val isBindingTotalSubsByAnyId: Boolean get() = isSubscribed.and(isTotalSubs)
        val isBindingPtvSubsByAnyId: Boolean get() = isSubscribed.and(isPtvSubs)
        override val isBindingTotalSubsByOtherId: Boolean get() = isSubscribed.and(!isBindingCurrentId).and(hasOwnerUID).and(isTotalSubs)
        override val isBindingTotalSubsByCurrentId: Boolean get() = isSubscribed.and(isBindingCurrentId).and(isTotalSubs)
        // Requires subscribed_from_other_stores as the status, on top of a current-id total-subs
        // binding.
        override val isBindingTotalSubsByOtherStore: Boolean get() = isBindingTotalSubsByCurrentId.and(isSubscribedFromOtherStores)
        // Unlike isBindingTotalSubsByOtherId, this does not require hasOwnerUID.
        val isBindingPtvSubsByOtherId: Boolean get() = isSubscribed.and(!isBindingCurrentId).and(isPtvSubs)
        val isBindingPtvSubsByCurrentId: Boolean get() = isSubscribed.and(isBindingCurrentId).and(isPtvSubs)
        val isTotalSubs: Boolean get() = type == Type.TotalSubs.value
        val isPtvSubs: Boolean get() = type == Type.PtvSubs.value

        // Test builds only: toasts the popup case for the current purchase status
        fun debugForPopup(context: Context) {
            // Returns at once outside test mode, so no toast appears.
            if (!MembershipManager.isTest) {
                return
            }

            // The Ptv status values are distinct strings, so at most one branch matches. A null
            // status, or one not listed here, shows the else text.
            val msg = when {
                isDifferentMarket -> "[J] 팝업"
                isMultiSubscribe -> "[J] 팝업"
                isRequireLoginWhenPurchaseSubs -> "[W-1] 팝업"
                isScheduledSale -> "[L] 팝업"
                isReadyForDownUpGrade -> "[H] 팝업"
                isReadyForDownUpGradeFromOtherStore -> "[GEK] 팝업"
                isSubscribedFromOtherStores -> "[G] 팝업"
                isNotSupportedCountry -> "[A] 팝업"
                isSubscribedSubsTotalByOtherPidAndRequireLogin -> "[Z] 팝업"
                isSubscribedTotalSubsByOtherPid -> "[C-2] 팝업"
                isSubscribedTotalSubsByCurrentPidButCanPurchase -> "[D] 팝업"
                isSubscribedPtvSubsByOtherPidAndRequireLogin -> "[Z-3] 팝업"
                isSubscribedPtvSubsByOtherPid -> "[Z-2] 팝업"
                isAlreadySubsSubscribed -> "[GEK] 팝업"
                else -> "[???] 팝업"
            }
            context.toast(msg)
        }
    }
}

/**
 * Returns every non-null inApp product string first, then every non-null originalPriceInApp
 * product string, each group in list order, with duplicates kept. For example, products (inApp
 * "a", original "b") and (inApp "c", no original) give ["a", "c", "b"].
 */
fun List<Product>.allProducts() : List<String> {
    // Only a shortcut: mapNotNull over an empty list would also give an empty list.
    if (this.isEmpty()) return listOf()

    val saleProducts = this
        .mapNotNull { it.inApp?.product }
    val originProducts = this
        .mapNotNull { it.originalPriceInApp?.product }

    return saleProducts + originProducts
}

/**
 * Fills saleDetail and originalDetail in place on each product. A null or empty product list, or
 * an empty detail list, leaves everything untouched.
 */
fun List<Product>?.mergePrice(items: List<ProductDetail>) {
    if (this.isNullOrEmpty() || items.isEmpty()) return

    // Every detail is tried against every product. The null checks keep the first match, so a
    // later detail with the same productId does not replace it.
    this.forEach { product ->
        run {
            items.forEach { detail ->
                if ((product.inApp?.product == detail.productId) && (product.saleDetail == null)) {
                    product.saleDetail = detail
                } else if ((product.originalPriceInApp?.product == detail.productId) && (product.originalDetail == null)){
                    product.originalDetail = detail
                }
            }
        }
    }
}

/**
 * True when any product has a subscribed total-subs binding by any id. The loop stops at the first
 * match, and a null or empty list gives false.
 */
fun List<Product>?.hasTotalSubs() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingTotalSubsByAnyId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * True when some product is a subscribed total-subs item with hasOwnerUID set and not bound to the
 * current id. A null or empty list gives false.
 */
fun List<Product>?.hasTotalSubsInOtherId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingTotalSubsByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * True when some product is a subscribed total-subs item bound to the current id. A null or empty
 * list gives false.
 */
fun List<Product>?.hasTotalSubsInCurrentId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingTotalSubsByCurrentId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * Accepts only a Ptv list, because the ptv-subs flags exist only on Ptv. True when any item is a
 * subscribed "subs" product.
 */
fun List<Product.Ptv>?.hasPtvSubs() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (ptv in this) {
            if (ptv.isBindingPtvSubsByAnyId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * True when some Ptv is a subscribed "subs" product not bound to the current id. hasOwnerUID is
 * not checked.
 */
fun List<Product.Ptv>?.hasPtvSubsInOtherId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingPtvSubsByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * Checks both other-id conditions per item, so one scan finds either a ptv-subs or a total-subs
 * binding. Only Ptv lists are accepted, so Interactive total-subs products are never seen here.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingPtvSubsByOtherId || product.isBindingTotalSubsByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * True when some Ptv is a subscribed "subs" product bound to the current id. A null or empty list
 * gives false.
 */
fun List<Product.Ptv>?.hasPtvSubsInCurrentId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingPtvSubsByCurrentId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * Accepts only Interactive lists. True when some subscribed nc-item is not bound to the current
 * id. A null or empty list gives false.
 */
fun List<Product.Interactive>?.hasNcItemInOtherId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingNcItemByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * Looks products up by inApp.product, not by productId or originalPriceInApp. It returns the first
 * match typed as T, or null for a null or empty list or when nothing matches. For example, a
 * string taken from the sale part of allProducts finds its product, but one from the
 * original-price part does not, unless some product's inApp uses the same string.
 */
fun <T: Product> List<T>?.getProduct(product: String) : T? {
    if (!this.isNullOrEmpty()) {
        for (p in this) {
            if (p.inApp?.product == product) return p
        }
    }

    return null
}
