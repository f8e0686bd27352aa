/*
 * Shows membership products as cards in a RecyclerView, with subscriptions listed before
 * non-consumable items. setProducts fills the shared products list. getItemViewType,
 * onBindViewHolder, isSubscribedUser and getFirstItem all read that list afterwards. The view type
 * picks one of two layouts, and ProductViewHolder serves both of them. For each row,
 * onBindViewHolder works out from the whole list whether any product is subscribed and whether
 * this row is the first of its kind. ProductViewHolder.bind then sets the row's prices, thumbnail,
 * highlight, description, button image and sticker, and routes purchase clicks to the constructor
 * callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSLogger

/**
 * onClickPurchase receives the bundle of the row whose purchase button was tapped; the adapter
 * only forwards it.
 */
class ProductItemListAdapter(
    private val onClickPurchase: (ProductBundle<*>) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * setProducts keeps subscriptions before non-consumables here and fills the list only from
     * ProductBundle casts, which the casts in the other methods assume.
     */
    private val products = mutableListOf<DrawableProduct>()

    /**
     * SUBSCRIPTION's value is the type string that isSubscription matches, and each entry selects
     * the group that getFirstItem scans.
     */
    enum class ItemType(val value: String) {
        SUBSCRIPTION("total-subs"),
        NON_CONSUMABLE("nc-item"),
    }

    /**
     * The two layouts differ, but ProductViewHolder reads the same ids from both, so each layout
     * needs all of those ids. Any viewType other than the two ViewType values throws
     * IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            ViewType.ITEM_SUBSCRIPTION.value -> ProductViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_product_subscription_item, parent, false),
                parent.context,
                onClickPurchase,
            )
            ViewType.ITEM_NON_CONSUMABLE.value -> ProductViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_product_non_consumable_item, parent, false),
                parent.context,
                onClickPurchase,
            )
            else -> throw IllegalArgumentException()
        }

    /**
     * The cast to ProductViewHolder holds because onCreateViewHolder builds nothing else. The two
     * branches differ only in the group passed to getFirstItem, which decides whether the row
     * shows its type title.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val product = products[position]) {
            is ProductBundle<*> ->
                if (product.isSubscription()) {
                    (holder as ProductViewHolder).bind(
                        this.isSubscribedUser(),
                        product.isSubscription(),
                        product,
                        getFirstItem(product, ItemType.SUBSCRIPTION),
                    )
                } else {
                    (holder as ProductViewHolder).bind(
                        this.isSubscribedUser(),
                        product.isSubscription(),
                        product,
                        getFirstItem(product, ItemType.NON_CONSUMABLE),
                    )
                }
        }
    }

    /**
     * Replaces the list contents. Each item is cast to ProductBundle, so any other DrawableProduct
     * throws ClassCastException. Items whose product type is in neither group are dropped, and a
     * null list leaves the adapter empty.
     */
    fun setProducts(items: List<DrawableProduct>?) {
        this.products.clear()

        // toSet drops equal duplicates and keeps first-seen order. Example: [A, N, A, B], where A
        // and B are subscriptions and N is a non-consumable, yields products [A, B, N].
        val subsProducts =
            items?.filter {
                (it as ProductBundle<*>).product.type == Product.Interactive.Type.TotalSubs.value ||
                    it.product.type == Product.Ptv.Type.TotalSubs.value ||
                    it.product.type == Product.Ptv.Type.PtvSubs.value
            }?.toSet() ?: emptyList()
        val ncProducts =
            items?.filter {
                (it as ProductBundle<*>).product.type == Product.Interactive.Type.NcItem.value
            }?.toSet() ?: emptyList()

        // Subscriptions are added first, so they occupy the top rows and the first subscription
        // comes before the first non-consumable.
        this.products.addAll(subsProducts)
        this.products.addAll(ncProducts)
    }

    /**
     * Returns 0 for a bundle that isSubscription accepts and 1 otherwise; onCreateViewHolder maps
     * these to layouts.
     */
    override fun getItemViewType(position: Int): Int =
        when (val product = products[position]) {
            is ProductBundle<*> ->
                if (product.isSubscription()) {
                    ViewType.ITEM_SUBSCRIPTION.value
                } else {
                    ViewType.ITEM_NON_CONSUMABLE.value
                }
        }

    override fun getItemCount(): Int = products.size

    /**
     * True when at least one product in the list is subscribed, and false for an empty list. bind
     * uses it to hide the speech bubble on each row, not just on the subscribed one.
     */
    private fun isSubscribedUser(): Boolean =
        products.firstOrNull {
            (it as ProductBundle<*>).product.isSubscribed
        } != null

    /**
     * True for the subscriptions: "total-subs", and the PTV page's "subs". It decides both the view
     * type and which title lookup is used.
     */
    private fun ProductBundle<*>.isSubscription() =
        this.product.type == ItemType.SUBSCRIPTION.value || this.product.type == Product.Ptv.Type.PtvSubs.value

    // Whether the item is the first product of the given type, i.e. the one showing the type title
    private fun getFirstItem(
        item: ProductBundle<*>,
        type: ItemType,
    ): Boolean {
        // The scan runs in list order and compares only against the first product of the type
        // (any subscription for SUBSCRIPTION), using equals. Because setProducts keeps one copy of
        // equal items, exactly one product per type shows the title.
        products.forEach {
            if ((it as ProductBundle<*>).isSubscription() == (type == ItemType.SUBSCRIPTION)) {
                return item == it
            }
        }
        // Not reached: the bound item itself has one of the two types.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Views are looked up once, when the holder is created. bind overwrites most of their state
     * for each item because rows are recycled.
     */
    class ProductViewHolder(
        view: View,
        private val context: Context,
        private val onClickPurchase: (ProductBundle<*>) -> Unit,
    ) : RecyclerView.ViewHolder(view) {
        private val productItemCard: MaterialCardView =
            view.findViewById(R.id.product_item_card)
        private val productItemTypeTitle: TextView =
            view.findViewById(R.id.product_type_title)
        private val productItemTitle: TextView =
            view.findViewById(R.id.item_title)
        private val productItemSticker: ImageView =
            view.findViewById(R.id.product_sticker)
        private val productItemOriginPrice: TextView =
            view.findViewById(R.id.item_origin_price)
        private val productItemDiscountRatio: TextView =
            view.findViewById(R.id.item_discount_ratio)
        private val productItemDiscountRatioArrow: ImageView =
            view.findViewById(R.id.item_discount_ratio_arrow)
        private val productItemPrice: TextView =
            view.findViewById(R.id.item_price)
        private val productItemThumbnail: ImageView =
            view.findViewById(R.id.item_thumbnail)
        private val productDescription: TextView =
            view.findViewById(R.id.item_description)
        private val productItemBubble: ImageView =
            view.findViewById(R.id.product_bubble)
        private val productItemPurchase: ImageView =
            view.findViewById(R.id.item_purchase)

        /**
         * Annual when the sale period contains "P1Y" or the Amazon P1Y period value. A missing
         * sale detail or period gives false through the == true checks.
         */
        private fun isAnnualSubscription(item: ProductBundle<*>): Boolean =
            item.product.saleDetail?.subscriptionPeriod?.contains("P1Y") == true ||
                item.product.saleDetail?.subscriptionPeriod?.contains(
                    ProductDetail.Amazon.SubscriptionPeriod.P1Y.period,
                ) == true

        fun bind(
            isSubscribedUser: Boolean,
            isSubscription: Boolean,
            item: ProductBundle<*>,
            hasTypeTitle: Boolean,
        ) {
            // hasTypeTitle comes from getFirstItem, so only the first row of each group shows its
            // title.
            this.productItemTypeTitle.visibility =
                if (!hasTypeTitle) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            val discountRatioFormat = context.getString(R.string.discount_ratio)

            this.productItemTitle.text = item.product.title
            this.productItemTitle.isSelected = true

            // Strike-through is added to the paint flags already set.
            this.productItemOriginPrice.paintFlags =
                this.productItemOriginPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // The price block is hidden when the bundle asks for it or there is no original price.
            // The subscribed-state block further down can hide it again after it is shown here.
            if (item.isOriginalPriceInvisible()) {
                this.productItemOriginPrice.visibility = View.GONE
                this.productItemDiscountRatio.visibility = View.GONE
                this.productItemDiscountRatioArrow.visibility = View.GONE
            } else if (item.product.originalDetail?.price.isNullOrBlank()) {
                this.productItemOriginPrice.visibility = View.GONE
                this.productItemDiscountRatio.visibility = View.GONE
                this.productItemDiscountRatioArrow.visibility = View.GONE
            } else {
                // A recycled row may have hidden them for its earlier item.
                this.productItemOriginPrice.visibility = View.VISIBLE
                this.productItemDiscountRatio.visibility = View.VISIBLE
                this.productItemDiscountRatioArrow.visibility = View.VISIBLE
            }

            if (item.product.saleDetail?.price.isNullOrBlank()) {
                this.productItemPrice.visibility = View.GONE
            } else {
                this.productItemPrice.visibility = View.VISIBLE
                // The original price, discount and sale price texts are written only on this
                // branch. discount_ratio is a format string filled with checkDiscountRate's
                // result.
                this.productItemOriginPrice.text =
                    item.product.originalDetail?.price
                this.productItemDiscountRatio.text =
                    context.getString(
                        R.string.discount_ratio,
                        item.checkDiscountRate(),
                    )
                this.productItemPrice.text =
                    item.product.saleDetail?.price
            }
            // Glide replaces any earlier request on the same ImageView, so a recycled row does not
            // show the previous item's image. The placeholder depends on the product kind, and a
            // failed load shows the load-fail image.
            Glide.with(context)
                .load(item.product.thumbnail?.medium)
                .placeholder(
                    if (isSubscription) {
                        R.drawable.membership_product_subscription_thumbnail_default
                    } else {
                        R.drawable.membership_product_purchase_thumbnail_default
                    },
                )
                .error(R.drawable.product_img_load_fail_img)
                .into(this.productItemThumbnail)

            // Stressed products get a pink stroke whose width comes from SSCoreUtils.dpToPx(1.8f),
            // and they show the description. Other products set the stroke width to 0 and hide the
            // description, so the text chosen below is seen only on stressed cards.
            if (item.product.isStress) {
                this.productItemCard.strokeColor = Color.parseColor("#FF6EAF")
                this.productItemCard.strokeWidth = SSCoreUtils.dpToPx(1.8f)
                this.productDescription.visibility = View.VISIBLE
            } else {
                this.productItemCard.strokeWidth = 0
                this.productDescription.visibility = View.GONE
            }

            // The bubble shows only when no product in the list is subscribed and this item sets
            // isSpeechBubble.
            this.productItemBubble.visibility =
                if (isSubscribedUser || !item.product.isSpeechBubble) View.GONE else View.VISIBLE

            // runCatching swallows any exception from the logger, so binding continues.
            runCatching {
                SSLogger.getLogger("Membership")
                    .debug("Period: ${item.product.saleDetail?.subscriptionPeriod} - ${item.product.title}")
            }

            // Example: a subscribed annual item for a logged-out user gets the login description.
            // A subscribed non-annual item, or any unsubscribed one, gets the cancel description.
            this.productDescription.setText(
                if (item.product.isSubscribed && isAnnualSubscription(item)) {
                    if (item.isLoggedIn) {
                        R.string.membership_item_subscribed_description
                    } else {
                        R.string.membership_item_login_description
                    }
                } else {
                    R.string.membership_item_cancel_description
                },
            )

            // A scheduled sale takes precedence over every other flag. Example: a subscribed
            // subscription with a logged-in user, bound to the current ID and not bound by another
            // store, gives membership_btn_subscribed. The same item bound by another store gives
            // the current-plan subscription image.
            this.productItemPurchase.setBackgroundResource(
                if (item.product.isScheduledSale) {
                    R.drawable.membership_btn_comningsoon
                } else {
                    if (item.product.isSubscribed) {
                        if (isSubscription) {
                            if (item.isLoggedIn) {
                                if (item.product.isBindingCurrentId) {
                                    if (item.product.isBindingTotalSubsByOtherStore) {
                                        R.drawable.membership_btn_currentplan_subscription
                                    } else {
                                        R.drawable.membership_btn_subscribed
                                    }
                                } else {
                                    R.drawable.membership_btn_subscribe
                                }
                            } else {
                                // For a logged-out user, an owner UID gives the subscribe image;
                                // otherwise the get-benefits image is shown.
                                if (item.product.hasOwnerUID) {
                                    R.drawable.membership_btn_subscribe
                                } else {
                                    R.drawable.membership_btn_getbenefits
                                }
                            }
                        } else {
                            // Subscribed non-consumable with a logged-in user: only a binding to
                            // the current ID leads to the purchased or current-plan images;
                            // otherwise the purchase image is shown.
                            if (item.isLoggedIn) {
                                if (item.product.isBindingCurrentId) {
                                    if (item.product.isBindingTotalSubsByOtherStore) {
                                        R.drawable.membership_btn_currentplan_inapp
                                    } else {
                                        R.drawable.membership_btn_purchased
                                    }
                                } else {
                                    R.drawable.membership_btn_purchase
                                }
                            } else {
                                // Logged out: a binding to the current ID shows purchased. Without
                                // it, an owner UID shows the current-plan in-app image and the
                                // rest show purchased.
                                if (item.product.isBindingCurrentId) {
                                    R.drawable.membership_btn_purchased
                                } else {
                                    if (item.product.hasOwnerUID) {
                                        R.drawable.membership_btn_currentplan_inapp
                                    } else {
                                        if (item.product.isSubscribed) {
                                            R.drawable.membership_btn_purchased
                                        } else {
                                            R.drawable.membership_btn_purchase
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Not subscribed: a subscription always shows subscribe. A non-consumable
                        // shows purchased only when bound to the current ID, and purchase
                        // otherwise.
                        if (isSubscription) {
                            R.drawable.membership_btn_subscribe
                        } else {
                            if (item.product.isBindingCurrentId) {
                                R.drawable.membership_btn_purchased
                            } else {
                                if (item.product.hasOwnerUID) {
                                    R.drawable.membership_btn_purchase
                                } else {
                                    if (item.product.isSubscribed) {
                                        R.drawable.membership_btn_purchased
                                    } else {
                                        R.drawable.membership_btn_purchase
                                    }
                                }
                            }
                        }
                    }
                },
            )

            // Subscribed items lose the sticker. For a logged-in user whose ID is not the bound
            // one, the price block is hidden even if the earlier check showed it; logged-out users
            // keep that earlier state.
            if (item.product.isSubscribed) {
                this.productItemSticker.visibility = View.GONE
                if (isSubscription) {
                    if (item.isLoggedIn) {
                        if (!item.product.isBindingCurrentId) {
                            this.productItemOriginPrice.visibility = View.GONE
                            this.productItemDiscountRatio.visibility = View.GONE
                            this.productItemDiscountRatioArrow.visibility = View.GONE
                        }
                    }
                } else {
                    if (item.isLoggedIn) {
                        if (!item.product.isBindingCurrentId) {
                            this.productItemOriginPrice.visibility = View.GONE
                            this.productItemDiscountRatio.visibility = View.GONE
                            this.productItemDiscountRatioArrow.visibility = View.GONE
                        }
                    }
                }
            } else {
                // The sticker image comes only from the badge string, and the match is exact and
                // case-sensitive.
                this.productItemSticker.visibility = View.VISIBLE
                // A badge outside the four known strings, or none, sets resource 0, which removes
                // the sticker background.
                item.product.badge.let {
                    this.productItemSticker.setBackgroundResource(
                        when (it) {
                            "most popular" -> R.drawable.membership_sticker_mostpopular
                            "best value" -> R.drawable.membership_sticker_bestvalue
                            "best" -> R.drawable.membership_sticker_best
                            "sale" -> R.drawable.membership_sticker_sale
                            else -> 0
                        },
                    )
                }
            }
            // The listener is replaced on each bind, so a recycled row reports its current item
            // rather than the one it held before.
            this.productItemPurchase.setOnClickListener {
                onClickPurchase(item)
            }
        }
    }

    /**
     * These ints are returned by getItemViewType and matched in onCreateViewHolder, so the two
     * values must stay distinct.
     */
    enum class ViewType(val value: Int) {
        ITEM_SUBSCRIPTION(0),
        ITEM_NON_CONSUMABLE(1),
        ;

        companion object {
            /**
             * first throws NoSuchElementException for an int with no matching entry.
             */
            fun fromInt(value: Int) = ViewType.values().first { it.value == value }
        }
    }
}
