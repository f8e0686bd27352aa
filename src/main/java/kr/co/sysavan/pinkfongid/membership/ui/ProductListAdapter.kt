/*
 * Feeds a product screen's RecyclerView with a fixed column of five rows: an empty header row, the
 * product list, a banner, the notices list and a footer. Each row's position equals its ViewType
 * value, so getItemViewType turns a position into a type and onBindViewHolder switches on the
 * position directly. The products and notices lists are held here and handed to nested adapters
 * inside the product and notice holders. The click callbacks given to the constructor are passed
 * unchanged to the holders that own the matching views. No rows exist until setProducts receives
 * at least one product.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.VERTICAL
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * The adapter only stores these callbacks and passes them to holders; it never calls any of them
 * itself. onClickOpensource defaults to a no-op, so callers may leave it out.
 */
internal class ProductListAdapter(
    private val onClickPurchase: (ProductBundle<*>) -> Unit,
    private val onClickItemAboutDifferences: () -> Unit,
    private val onClickBanner: () -> Unit,
    private val onClickNotice: (noticeUrl: String) -> Unit,
    private val onClickHidden: () -> Unit,
    private val onClickContact: () -> Unit,
    private val onClickRestore: () -> Unit,
    private val onClickPinkfongService: () -> Unit,
    private val onClickInteractiveService: () -> Unit,
    private val onClickPrivacy: () -> Unit,
    private val onClickOpensource: () -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Values double as adapter positions: value n is the type of the row at position n, which both
    // getItemViewType and onBindViewHolder rely on.
    enum class ViewType(val value: Int) {
        EMPTY_TYPE(0),
        PRODUCT_TYPE(1),
        BANNER_TYPE(2),
        NOTICE_TYPE(3),
        BOTTOM_AREA_TYPE(4);

        companion object {
            /**
             * Returns the entry whose value matches; an unmatched value, e.g. 7, makes first throw
             * NoSuchElementException.
             */
            fun fromInt(value: Int) = values().first { it.value == value }
        }
    }

    // Backs the product row and the footer, and its emptiness decides whether the adapter shows
    // any rows at all.
    private val products: MutableList<DrawableProduct> = mutableListOf()
    // Can be filled before any products arrive; the notices are then kept until setProducts makes
    // rows appear.
    private val notices: MutableList<Notice> = mutableListOf()

    init {
        products.clear()
        notices.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The view type picks both the layout and the holder class; an unknown type throws
        // IllegalArgumentException.
        return when (viewType) {
            ViewType.EMPTY_TYPE.value -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_product_empty_view, parent, false)
                // The empty row reuses ProductViewHolder with its own layout, but onBindViewHolder
                // has no branch for position 0, so bind is never called on this holder.
                ProductViewHolder(view, onClickPurchase, onClickItemAboutDifferences)
            }
            ViewType.PRODUCT_TYPE.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.content_product_view,
                        parent,
                        false
                    )
                ProductViewHolder(view, onClickPurchase, onClickItemAboutDifferences)
            }
            ViewType.BANNER_TYPE.value -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_banner_view, parent, false)
                ProductBannerViewHolder(view, onClickBanner)
            }
            ViewType.NOTICE_TYPE.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_notice_view, parent, false)
                NoticeViewHolder(view, onClickNotice)
            }
            ViewType.BOTTOM_AREA_TYPE.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_footer_view, parent, false)
                FooterViewHolder(
                    view,
                    onClickHidden,
                    onClickContact,
                    onClickRestore,
                    onClickPinkfongService,
                    onClickInteractiveService,
                    onClickPrivacy,
                    onClickOpensource
                )
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Switches on position rather than on the holder's view type; the casts below hold only
        // because position n always has view type n in getItemViewType.
        when (position) {
            ViewType.PRODUCT_TYPE.value -> {
                (holder as ProductViewHolder).bind(products)
            }
            ViewType.BANNER_TYPE.value -> {
                (holder as ProductBannerViewHolder).bind()
            }
            ViewType.NOTICE_TYPE.value -> {
                (holder as NoticeViewHolder).bind(notices)
            }
            // Only the first product decides whether the footer is in PTV mode; rows exist only
            // while products is non-empty, so first() has an element here.
            ViewType.BOTTOM_AREA_TYPE.value -> {
                (holder as FooterViewHolder).bind(products.first().isPtv())
            }
            else -> {
            }
        }
    }

    // A null argument just clears the products. toSet drops equal duplicates and keeps first-seen
    // order, e.g. [a, b, a] becomes [a, b]. Every row is redrawn, since the row count follows the
    // products.
    fun setProducts(items: List<DrawableProduct>?) {
        products.clear()
        products.addAll(items?.toSet() ?: emptyList())
        notifyDataSetChanged()
    }

    // Unlike setProducts, duplicates are kept and only the notice row at position 3 is redrawn;
    // with no products there are no rows, and the notices are used at the next bind.
    fun setNotices(items: List<Notice>?) {
        notices.clear()
        notices.addAll(items ?: emptyList())
        notifyItemChanged(ViewType.NOTICE_TYPE.value)
    }

    // Positions 0 to 4 map to the ViewType with the same value; any other position throws, and
    // getItemCount never reports more than 5 rows.
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ViewType.EMPTY_TYPE.value
            1 -> ViewType.PRODUCT_TYPE.value
            2 -> ViewType.BANNER_TYPE.value
            3 -> ViewType.NOTICE_TYPE.value
            4 -> ViewType.BOTTOM_AREA_TYPE.value
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemCount(): Int {
        // All five rows or none: with no products, even the banner, notices and footer are hidden.
        return if (products.isNotEmpty()) VIEW_TYPE else 0
    }

    // Holds a nested vertical list of products run by its own ProductItemListAdapter, which is
    // created once per holder and refilled on each bind.
    class ProductViewHolder(
        view: View,
        private val onClickPurchase: (ProductBundle<*>) -> Unit,
        private val onClickItemAboutDifferences: () -> Unit
    ) :
        RecyclerView.ViewHolder(view) {

        private val productItemListView: RecyclerView =
            view.findViewById(R.id.product_item_list)
        private val productItemListAdapter = ProductItemListAdapter(onClickPurchase)
        private val productItemAboutDifferences: TextView =
            view.findViewById(R.id.product_item_about_differences_more)

        fun bind(item: List<DrawableProduct>) {
            productItemListAdapter.setProducts(item)
            productItemListView.apply {
                adapter = productItemListAdapter
                // The adapter and layout manager are set again on every bind, so each rebind gives
                // the inner list a new LinearLayoutManager.
                layoutManager = LinearLayoutManager(context, VERTICAL, false)
                // The inner list's size follows the product count, so it is not declared
                // fixed-size.
                setHasFixedSize(false)
            }
            productItemAboutDifferences.setOnClickListener {
                onClickItemAboutDifferences()
            }
        }
    }

    class ProductBannerViewHolder(
        view: View,
        private val onClickBanner: () -> Unit
    ) :
        RecyclerView.ViewHolder(view) {

        private val bannerView: LinearLayout = view.findViewById(R.id.banner_view)

        /**
         * Only attaches the click listener; everything the banner shows comes from its layout.
         */
        fun bind() {
            bannerView.setOnClickListener {
                onClickBanner.invoke()
            }
        }
    }

    // Works like ProductViewHolder, but for notices: the nested NoticeListAdapter gets
    // onClickNotice, which takes a notice URL.
    class NoticeViewHolder(
        view: View,
        private val onClickNotice: (noticeUrl: String) -> Unit,
    ) :
        RecyclerView.ViewHolder(view) {

        private val noticeList: RecyclerView =
            view.findViewById(R.id.notice_item_list)
        private val noticeListAdapter: NoticeListAdapter =
            NoticeListAdapter(onClickNotice)

        fun bind(notices: List<Notice>) {
            noticeListAdapter.setNotices(notices)
            noticeList.apply {
                adapter = noticeListAdapter
                layoutManager = LinearLayoutManager(context, VERTICAL, false)
            }
        }
    }

    internal class FooterViewHolder(
        view: View,
        private val onClickHidden: () -> Unit,
        private val onClickContact: () -> Unit,
        private val onClickRestore: () -> Unit,
        private val onClickPinkfongService: () -> Unit,
        private val onClickInteractiveService: () -> Unit,
        private val onClickPrivacy: () -> Unit,
        private val onClickOpensource: () -> Unit = {},
    ) :
        RecyclerView.ViewHolder(view) {
        private val hiddenArea: View = view.findViewById(R.id.hidden_area)
        private val contact: ImageView = view.findViewById(R.id.contact)
        private val restore: ImageView = view.findViewById(R.id.restore)
        private val pinkfongService: TextView = view.findViewById(R.id.pinkfong_service)
        private val interactiveService: TextView = view.findViewById(R.id.interactive_service)
        private val privacy: TextView = view.findViewById(R.id.privacy)
        private val opensourceDivider: View = view.findViewById(R.id.divider_3)
        private val opensource: TextView = view.findViewById(R.id.opensource)

        // Every listener is set again on each bind; each lambda calls its callback and returns
        // Unit, dropping the callback's result.
        fun bind(isPtv : Boolean) {
            hiddenArea.setOnClickListener { onClickHidden().run { Unit } }
            contact.setOnClickListener { onClickContact().run { Unit } }
            restore.setOnClickListener { onClickRestore().run { Unit } }
            pinkfongService.setOnClickListener { onClickPinkfongService().run { Unit }}
            interactiveService.setOnClickListener { onClickInteractiveService().run { Unit }}
            privacy.setOnClickListener { onClickPrivacy().run { Unit }}
            opensource.setOnClickListener { onClickOpensource().run { Unit } }
            // Only the PTV case changes visibility; otherwise the divider and open-source link
            // keep whatever visibility the layout or an earlier bind gave them.
            if(isPtv){
                opensourceDivider.visibility = View.VISIBLE
                opensource.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Row count whenever products exist, one row per ViewType entry.
         */
        private const val VIEW_TYPE = 5
    }
}
