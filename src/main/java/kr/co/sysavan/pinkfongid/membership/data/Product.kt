package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Both kinds share these fields and the five binding checks. A sealed base lets a `when` over
 * Interactive and Ptv be exhaustive.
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
    abstract val isBindingCurrentId: Boolean
    abstract val thumbnail: ImageUrl?
    abstract val isPurchasable: Boolean
    abstract var purchaseStatus: String?
    abstract val inApp: InApp?
    abstract val sequence: Int
    abstract val originalPriceInApp: InApp?
    abstract val isSubscribed: Boolean
    abstract val isStress: Boolean
    abstract val isSpeechBubble: Boolean
    abstract val hasOwnerUID: Boolean
    abstract var originalDetail: ProductDetail?
    abstract var saleDetail: ProductDetail?

    abstract fun isBindingTotalSubsByAnyId(): Boolean
    abstract fun isBindingTotalSubsByOtherId(): Boolean
    abstract fun isBindingTotalSubsByCurrentId(): Boolean
    abstract fun isBindingTotalSubsByOtherStore(): Boolean
    abstract fun isScheduledSale(): Boolean

    /**
     * Each `value` is the wire string. `badge` itself is a nullable String, so compare it to
     * `value` rather than parsing it into this enum.
     */
    enum class Badge(val value: String) {
        Recommend("recommend"),
        Sale("sale"),
        Event("event"),
        Popular("popular"),
        None("none")
    }

    /**
     * Marker shared by the purchasable and unpurchasable enums of both classes, so one reference
     * can hold a status of either kind.
     */
    interface PurchaseStatus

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
        enum class Type(val value: String) {
            NcItem("nc-item"),
            TotalSubs("total-subs")
        }

        // These statuses still allow a purchase. The UnPurchasable set below does not. Each
        // `value` must equal the server's `purchase_status` string exactly.
        enum class PurchasableStatus(val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicated_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login")
        }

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
            // A Ptv with the same product id is never equal to an Interactive, because the type
            // check comes first.
            if (other != null && other is Interactive) {
                return productId == other.productId
            }
            return false
        }

        // Hashes the same key `equals` compares, so two copies that differ only in status or
        // details land in one slot of a set or map. A `HashSet` keeps just one of them.
        override fun hashCode(): Int = productId.hashCode() * 31

        fun isTotalSubs(): Boolean = type == Type.TotalSubs.value
        fun isNcItem(): Boolean = type == Type.NcItem.value
        // Every status check compares the raw string. A null or unknown `purchaseStatus` makes all
        // of them false.
        fun isDifferentMarket(): Boolean = purchaseStatus == PurchasableStatus.DifferentMarket.value
        fun isMultiSubscribe(): Boolean = purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        override fun isScheduledSale(): Boolean = purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        fun isReadyForDownUpGrade(): Boolean = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        fun isSubscribedFromOtherStores(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        fun isReadyForDownUpGradeFromOtherStore(): Boolean = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        fun isNotSupportedCountry(): Boolean = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        fun isSubscribedTotalSubsButCanPurchase(): Boolean = purchaseStatus == PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
        fun isSubscribedTotalSubsByOtherPidButCanPurchase(): Boolean = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
        fun isRequireLoginWhenPurchaseSubs(): Boolean = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        fun isUnSubscribedSubsRequireLogin(): Boolean = purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.value
        fun isPurchasedNcItemByOtherPidButCanPurchase(): Boolean = purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        fun isSubscribedSubsTotalByCurrentPidAndRequireLogin(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value
        fun isSubscribedTotalSubsByOtherPid(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        fun isPurchasedNcItemByOtherPidAndRequireLogin(): Boolean = purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value
        fun isSubscribedSubsRequireLogin(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedSubsRequireLogin.value
        fun isAlreadySubscribed(): Boolean = purchaseStatus == UnPurchasableStatus.AlreadySubscribed.value
        fun isAlreadyPurchased(): Boolean = purchaseStatus == UnPurchasableStatus.AlreadyPurchased.value

        // The infix `and` does not short-circuit, so every operand is evaluated. None of them has
        // side effects.
        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed.and(isTotalSubs())
        // Binding by another id also requires `hasOwnerUID`. The nc-item and ptv-subs variants
        // below do not.
        override fun isBindingTotalSubsByOtherId(): Boolean = isSubscribed.and(!isBindingCurrentId).and(hasOwnerUID).and(isTotalSubs())
        override fun isBindingTotalSubsByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isTotalSubs())
        // True only when both hold: the subscription is bound to the current id, and the status
        // says it came from another store.
        override fun isBindingTotalSubsByOtherStore(): Boolean = isBindingTotalSubsByCurrentId().and(isSubscribedFromOtherStores())
        // Only "nc-item" and "total-subs" count as a type here. Any other `type` string makes
        // every binding check false.
        fun isBindingNcItemByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isNcItem())
        fun isBindingNcItemByOtherId(): Boolean = isSubscribed.and(!isBindingCurrentId).and(isNcItem())

        // Test builds only: toasts the popup case for the current purchase status
        fun debugForPopup(context: Context) {
            // Outside test builds, this returns before building any message, so no toast is shown.
            if (!MembershipManager.isTest()) {
                return
            }

            // Each branch compares the same string against a distinct value, so at most one can
            // match and their order does not change the result. A null status gives "[???]".
            val msg = when {
                isDifferentMarket() -> "[J] 팝업"
                isMultiSubscribe() -> "[J] 팝업"
                isSubscribedTotalSubsButCanPurchase() -> "[D] 팝업"
                isSubscribedTotalSubsByOtherPidButCanPurchase() -> "[C-1] 팝업"
                isPurchasedNcItemByOtherPidButCanPurchase() -> "[C-3] 팝업"
                isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업"
                isUnSubscribedSubsRequireLogin() -> "[W-2] 팝업"
                isSubscribedSubsRequireLogin() -> "[W-3] 팝업"
                isScheduledSale() -> "[L] 팝업"
                isReadyForDownUpGrade() -> "[H] 팝업"
                isSubscribedFromOtherStores() -> "[GEK] 팝업"
                isReadyForDownUpGradeFromOtherStore() -> "[GEK] 팝업"
                isNotSupportedCountry() -> "[A] 팝업"
                isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업"
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z-2] 팝업"
                isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> "[Z-1] 팝업"
                // This labels the nc-item case "[C-2]", while the overload below labels it
                // "[Z-2]". The two versions differ for this status.
                isPurchasedNcItemByOtherPidAndRequireLogin() -> "[C-2] 팝업"
                isAlreadySubscribed() -> "[GEK] 팝업"
                isAlreadyPurchased() -> "[X] 팝업"
                else -> "[???] 팝업"
            }
            context.toast(msg)
        }

        // The parameters shadow the product's own `isSubscribed`, `isBindingCurrentId` and
        // `hasOwnerUID`, so the toast shows the caller's values, not this object's.
        fun debugForPopup(context: Context, isSubscribed: Boolean, isBindingOtherId: Boolean, isBindingCurrentId: Boolean, hasOwnerUID: Boolean) {
            // Built before the test check, so it is computed even when nothing is shown.
            val logMsg = "$isSubscribed | $isBindingOtherId | $isBindingCurrentId | $hasOwnerUID"
            if (!MembershipManager.isTest()) {
                return
            }

            // At most one branch can match, for the same reason as in the one-argument version.
            val msg = when {
                isDifferentMarket() -> "[J] 팝업 - $logMsg"
                isMultiSubscribe() -> "[J] 팝업 - $logMsg"
                isSubscribedTotalSubsButCanPurchase() -> "[D] 팝업 - $logMsg"
                isSubscribedTotalSubsByOtherPidButCanPurchase() -> "[C-1] 팝업 - $logMsg"
                isPurchasedNcItemByOtherPidButCanPurchase() -> "[C-3] 팝업 - $logMsg"
                isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업 - $logMsg"
                isUnSubscribedSubsRequireLogin() -> "[W-2] 팝업 - $logMsg"
                isSubscribedSubsRequireLogin() -> "[W-3] 팝업 - $logMsg"
                isScheduledSale() -> "[L] 팝업 - $logMsg"
                isReadyForDownUpGrade() -> "[H] 팝업 - $logMsg"
                isSubscribedFromOtherStores() -> "[GEK] 팝업 - $logMsg"
                isReadyForDownUpGradeFromOtherStore() -> "[GEK] 팝업 - $logMsg"
                isNotSupportedCountry() -> "[A] 팝업 - $logMsg"
                isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업 - $logMsg"
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z-2] 팝업 - $logMsg"
                isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> "[Z-1] 팝업 - $logMsg"
                isPurchasedNcItemByOtherPidAndRequireLogin() -> "[Z-2] 팝업 - $logMsg"
                isAlreadySubscribed() -> "[GEK] 팝업 - $logMsg"
                isAlreadyPurchased() -> "[X] 팝업 - $logMsg"
                else -> "[???] 팝업 - $logMsg"
            }
            context.toast(msg)
        }
    }

    /**
     * This class keeps the generated data-class `equals` and `hashCode`, which cover every
     * constructor property, including the mutable `purchaseStatus` and the details. Changing any
     * of these while the object sits in a hash set or map key changes its hash.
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
        enum class Type(val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs")
        }

        // Ptv has its own, smaller status set, and some of its strings differ from Interactive's.
        enum class PurchasableStatus(val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            /**
             * This wire value is "duplicate_subscribe", while Interactive's DuplicateSubscribe is
             * "duplicated_subscribe". The same status name matches a different string in each
             * class.
             */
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
            /**
             * The word order differs from Interactive's counterpart ("subs_total" there,
             * "total_subs" here), so the two checks match different strings.
             */
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed")
        }

        fun isDifferentMarket(): Boolean = purchaseStatus == PurchasableStatus.DifferentMarket.value
        fun isMultiSubscribe(): Boolean = purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        override fun isScheduledSale(): Boolean = purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        fun isReadyForDownUpGrade(): Boolean = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        fun isReadyForDownUpGradeFromOtherStore(): Boolean = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        fun isSubscribedFromOtherStores(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        fun isNotSupportedCountry(): Boolean = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        fun isSubscribedTotalSubsByOtherPid(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        fun isSubscribedTotalSubsByCurrentPidButCanPurchase(): Boolean = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value
        fun isSubscribedPtvSubsByOtherPidAndRequireLogin(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
        fun isSubscribedPtvSubsByOtherPid(): Boolean = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value
        fun isRequireLoginWhenPurchaseSubs(): Boolean = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        fun isAlreadySubsSubscribed(): Boolean = purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.value

        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed.and(isTotalSubs())
        fun isBindingPtvSubsByAnyId(): Boolean = isSubscribed.and(isPtvSubs())
        override fun isBindingTotalSubsByOtherId(): Boolean = isSubscribed.and(!isBindingCurrentId).and(hasOwnerUID).and(isTotalSubs())
        override fun isBindingTotalSubsByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isTotalSubs())
        override fun isBindingTotalSubsByOtherStore(): Boolean = isBindingTotalSubsByCurrentId().and(isSubscribedFromOtherStores())
        fun isBindingPtvSubsByOtherId(): Boolean = isSubscribed.and(!isBindingCurrentId).and(isPtvSubs())
        fun isBindingPtvSubsByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isPtvSubs())
        fun isTotalSubs(): Boolean = type == Type.TotalSubs.value
        // Only "subs" and "total-subs" are recognised. With any other `type`, every binding check
        // in this class returns false.
        fun isPtvSubs(): Boolean = type == Type.PtvSubs.value

        // Test builds only: toasts the popup case for the current purchase status
        fun debugForPopup(context: Context) {
            if (!MembershipManager.isTest()) {
                return
            }

            // Each status string here is distinct, so at most one branch matches and their order
            // does not matter.
            val msg = when {
                isDifferentMarket() -> "[J] 팝업"
                isMultiSubscribe() -> "[J] 팝업"
                isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업"
                isScheduledSale() -> "[L] 팝업"
                isReadyForDownUpGrade() -> "[H] 팝업"
                isReadyForDownUpGradeFromOtherStore() -> "[GEK] 팝업"
                isSubscribedFromOtherStores() -> "[G] 팝업"
                isNotSupportedCountry() -> "[A] 팝업"
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z] 팝업"
                isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업"
                isSubscribedTotalSubsByCurrentPidButCanPurchase() -> "[D] 팝업"
                isSubscribedPtvSubsByOtherPidAndRequireLogin() -> "[Z-3] 팝업"
                isSubscribedPtvSubsByOtherPid() -> "[Z-2] 팝업"
                isAlreadySubsSubscribed() -> "[GEK] 팝업"
                else -> "[???] 팝업"
            }
            context.toast(msg)
        }
    }
}
