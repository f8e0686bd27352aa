/*
 * Shows the interactive membership product list and ties its clicks, scrolling and view-model
 * state together. onCreate starts a page refresh and builds the list adapter with click callbacks
 * that log events, start purchases, open web pages through a kids lock, or ask the host
 * ProductActivity for popups. onCreateView inflates a themed layout whose scroll listener logs
 * product-card and button exposure and fades the header logo. onViewCreated observes the
 * activity-scoped view model to fill the adapter, show the network error view and turn a chosen
 * in-app product into a store purchase gated by KidsLock.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.util.toast
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.ktx.increaseTouchScale
import kr.co.sysavan.ssweblog.SSWebLog
import kotlin.math.abs

/**
 * Several callbacks and observers cast requireActivity() to ProductActivity, so this fragment
 * throws a ClassCastException if hosted by any other activity.
 */
class ProductFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments and sets no bundle, so all data comes from the shared view model.
         */
        fun createInstance(): ProductFragment {
            return ProductFragment()
        }
    }

    /**
     * Scoped to the hosting activity, so productList, exposedProductIds and the other state here
     * outlive this fragment's view and are shared with the activity.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    private val hiddenAccessor = FragmentAccessor() // 숨겨진 화면 진입 시도 판별

    private lateinit var productHeaderView: ConstraintLayout
    private lateinit var btnBack: ImageView
    private lateinit var headerLogo: ImageView
    private lateinit var productListView: RecyclerView
    private lateinit var networkErrorView: View
    private lateinit var btnPageRefresh: View

    private lateinit var glide: RequestManager
    private lateinit var productListAdapter: ProductListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glide = Glide.with(this)

        // Runs once per fragment creation, not on each view recreation; the observers added in
        // onViewCreated then receive whatever the refresh posts.
        viewModel.refreshPage()

        // The eleven callbacks are positional, so their order must match the ProductListAdapter
        // constructor; the adapter is built before any view exists and is reused by each view
        // created later.
        productListAdapter = ProductListAdapter(
            { bundle ->
                // 구매 클릭
                val interactive = bundle as ProductBundle.Interactive
                // Logged before the product list is checked, so a click is recorded even when the
                // purchase is refused; a missing inApp gives a null inapp_id, while a missing
                // subscriptionPeriod is sent as an empty string.
                SSWebLog.logEvent(
                    "click_product",
                    Pair("signin", PinkfongID.userID),
                    Pair("purchased", viewModel.isPurchased.value),
                    Pair("subscribed", viewModel.isSubscribed.value),
                    Pair("product_id", interactive.product.productId),
                    Pair("inapp_id", interactive.product.inApp?.product),
                    Pair("purchase_type", interactive.product.subscriptionPeriod ?: "")
                )

                // 맴버십 가격 리스트
                val benefitPrices = viewModel.productList.value
                // A null or empty productList shows an unavailable toast instead of starting a
                // purchase; otherwise the whole list goes along with the chosen product.
                if (!benefitPrices.isNullOrEmpty()) {
                    viewModel.purchaseWithCheck(interactive, benefitPrices)
                } else {
                    requireContext().toast(R.string.membership_item_unavailable)
                }
            },
            {
                // 다른 점 안내 클릭
                (requireActivity() as ProductActivity).showProductDifferencesPopupView()
            },
            {
                // 맴버십 혜택 안내 클릭
                viewModel.introducePopups.value?.let {
                    (requireActivity() as ProductActivity).showProductMembershipPopupView(
                        it
                    )
                }
            },
            {
                // 안내 메세지 클릭
                SSWebLog.logEvent(
                    "click_notice",
                    Pair("signin", PinkfongID.userID),
                    Pair("purchased", viewModel.isPurchased.value),
                    Pair("subscribed", viewModel.isSubscribed.value),
                    Pair("notice_id", it)
                )
            },
            {
                // 푸터 핑퐁 심볼 클릭
                if (hiddenAccessor.attemptAccess()) {
                    (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
                }
            },
            {
                // 푸터 고객센터 클릭
                getString(R.string.pinkfong_contect).startWebPage()
            },
            {
                // 푸터 맴버십 복원 클릭
                viewModel.sync()
            },
            {
                // 푸터 통합 이용약관 클릭
                getString(R.string.pinkfong_total_service_tos_url).startWebPage()
            },
            {
                // 푸터 서비스 이용약관 클릭
                getString(R.string.interactive_app_tos_url).startWebPage()
            },
            {
                // 푸터 설정 메뉴 - 개인정보 취급 방침 클릭
                getString(R.string.privacy_tos_url).startWebPage()
            },
            {
                // 푸터 설정 메뉴 - 핑퐁TV 공지사항 클릭
                getString(R.string.pinkfongtv_notice_url).startWebPage()
            }
        )
    }

    // 키즈락 확인 후 웹 페이지 열기
    private fun String.startWebPage() {
        // The receiver string is the URL taken from resources; context is null once the fragment
        // is detached, and the safe cast then passes null.
        CustomTabWebActivity.showKidsLockAndStart(this, context as? Activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Wrapping the activity in a ContextThemeWrapper makes the layout inflate with
        // Membership_AppTheme whatever theme the activity uses.
        val themeInflater = inflater.cloneInContext(
            ContextThemeWrapper(
                this.activity,
                R.style.Membership_AppTheme
            )
        )
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val membershipView = themeInflater.inflate(
            R.layout.fragment_product_for_interactive,
            container,
            false
        )

        // Read once per view and compared against the on-screen y coordinates from
        // getLocationOnScreen in the scroll listener.
        val screenHeight = membershipView.resources.displayMetrics.heightPixels.toDouble()

        // Captured by the scroll listener below, so exposed_btn is logged at most once per created
        // view and can be logged again after the view is recreated.
        var shownAboutDifferences = false

        productHeaderView = membershipView.findViewById(R.id.product_header)
        btnBack = membershipView.findViewById(R.id.product_back)
        headerLogo = membershipView.findViewById(R.id.product_header_logo)
        productListView = membershipView.findViewById(R.id.product_list)
        networkErrorView = membershipView.findViewById(R.id.product_network_error)
        btnPageRefresh = membershipView.findViewById(R.id.product_page_retry)

        btnBack.increaseTouchScale(SSCoreUtils.dpToPx(24f))
        btnBack.setOnClickListener { requireActivity().finish() }
        btnBack.increaseTouchScale(SSCoreUtils.dpToPx(24f))

        productListView.adapter = productListAdapter
        productListView.layoutManager = LinearLayoutManager(productListView.context)

        productListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Exposure checks run only when list position 1 is the last visible row and that
                // row contains an inner product list.
                val layoutManager = productListView.layoutManager as LinearLayoutManager
                val lastVisibleView =
                    layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition())
                val innerRecyclerView =
                    lastVisibleView?.findViewById<RecyclerView>(R.id.product_item_list)
                val differences =
                    lastVisibleView?.findViewById<TextView>(R.id.product_item_about_differences)

                // 마지막으로 보이는 아이템이 1번 위치일 때
                if (layoutManager.findLastVisibleItemPosition() == 1 && innerRecyclerView != null) {
                    val innerLayoutManager = innerRecyclerView.layoutManager
                    if (innerLayoutManager != null) {

                        // 상품 카드별 노출 확인
                        for (i in 0 until innerRecyclerView.childCount) {
                            val view = innerLayoutManager.findViewByPosition(i)
                            val cardView = view?.findViewById<CardView>(R.id.product_item_card)
                            if (cardView != null) {
                                val listLocationInWindow = IntArray(2)
                                cardView.getLocationOnScreen(listLocationInWindow)

                                // 10% 이상 보이면
                                val y = listLocationInWindow[1] + cardView.height * 0.1
                                if (0.0 <= y && y <= screenHeight) {
                                    val productId =
                                        viewModel.productList.value?.get(i)?.product?.productId
                                            ?: ""
                                    val inapp =
                                        viewModel.productList.value?.get(i)?.product?.inApp?.product
                                    val type =
                                        viewModel.productList.value?.get(i)?.product?.subscriptionPeriod
                                            ?: ""
                                    // Each non-empty product id is logged once for as long as the
                                    // view model's exposedProductIds set holds it, so repeated
                                    // scrolling does not log it again.
                                    if (viewModel.exposedProductIds.value?.contains(productId) != true && productId.isNotEmpty()) {
                                        SSWebLog.logEvent(
                                            "exposed_product",
                                            Pair("signin", PinkfongID.userID),
                                            Pair("purchased", viewModel.isPurchased.value),
                                            Pair("subscribed", viewModel.isSubscribed.value),
                                            Pair("product_id", productId),
                                            Pair("inapp_id", inapp),
                                            Pair("purchase_type", type)
                                        )
                                        // Adds to the LiveData's current value in place without
                                        // setValue, so no observer is notified of the change.
                                        viewModel.exposedProductIds.value?.add(productId)
                                    }
                                }
                            }
                        }

                        if (differences != null) {
                            // 안내 문구
                            val listLocationInWindow = IntArray(2)
                            // The check point is the inner list's bottom plus half the differences
                            // text height; a list top at 600 with height 1000 and an 80 px text
                            // gives y = 1640, which must lie within 0..screenHeight.
                            innerRecyclerView.getLocationOnScreen(listLocationInWindow)

                            val productListLocationInWindow = IntArray(2)
                            productListView.getLocationOnScreen(productListLocationInWindow)

                            // 절반 이상 보이면
                            val y =
                                listLocationInWindow[1] + innerRecyclerView.height + differences.height * 0.5
                            if (0.0 <= y && y <= screenHeight && !shownAboutDifferences) {
                                SSWebLog.logEvent(
                                    "exposed_btn",
                                    Pair("signin", PinkfongID.userID),
                                    Pair("purchased", viewModel.isPurchased.value),
                                    Pair("subscribed", viewModel.isSubscribed.value),
                                    Pair("btn", "mem_com_pop_ent")
                                )
                                shownAboutDifferences = true
                            }
                        }
                    }
                }

                // Alpha falls from 1 at offset 0 toward 0 as the list scrolls by one header
                // height; an offset of half the header height gives 0.5.
                val offset = recyclerView.computeVerticalScrollOffset().toFloat()
                headerLogo.alpha = (1f - abs(offset / productHeaderView.height))
            }
        })

        btnPageRefresh.setOnClickListener {
            // Without a connection the tap does nothing and the error view stays visible; with
            // one, the view is hidden before the refresh so a new patchError can show it again.
            if (SSNetworkState.isNetworkConnected()) {
                networkErrorView.visibility = View.GONE
                viewModel.refreshPage()
            }
        }

        return membershipView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are added
        // again when it is recreated.
        observeLiveData()
    }

    private fun observeLiveData() {
        // Any patchError value shows the error view; only the image differs between the
        // no-internet state and every other error.
        viewModel.patchError.observe(viewLifecycleOwner) { patchError ->
            (networkErrorView.findViewById(R.id.network_error) as ImageView).apply {
                setBackgroundResource(
                    if (patchError == State.NotConnectedToInternet) {
                        R.drawable.error_network_wifi
                    } else {
                        R.drawable.error_network_pinkfong
                    }
                )
            }
            networkErrorView.visibility = View.VISIBLE
        }

        // The store builder is chosen by Market.current; markets other than Google Play and Amazon
        // throw NotImplementedError, and a null iapProduct throws on the non-null assertion.
        viewModel.purchase.observe(viewLifecycleOwner) { iapProduct ->
            val purchase =
                when (Market.current) {
                    Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(
                        requireActivity() as Activity,
                        iapProduct!!
                    )
                    Market.AMAZON -> PurchaseRequest.Amazon.create(iapProduct!!)
                    else -> throw NotImplementedError()
                }

            // A builder that returns null ends here with an error toast and no kids lock prompt.
            if (purchase == null) {
                requireContext().toast(R.string.membership_unknown_error)
                return@observe
            }

            // The purchase is sent to the view model only from the KidsLock callback, so nothing
            // is bought unless that check passes.
            KidsLock(requireActivity(), {
                viewModel.purchase(purchase)
            }).show()
        }

        // The adapter is reused across views, so each new view's observer hands it the current
        // list again.
        viewModel.productList.observe(viewLifecycleOwner) { productList ->
            productListAdapter.setProducts(productList)
        }

        viewModel.noticeList.observe(viewLifecycleOwner) { noticeList ->
            productListAdapter.setNotices(noticeList)
        }

        // Only true opens the login popup; false values are ignored.
        viewModel.showLoginPopupAfterPurchase.observe(viewLifecycleOwner) { show ->
            if (show) {
                (requireActivity() as ProductActivity).showMembershipLoginPopupView()
            }
        }

        // Same login popup as after a purchase, but opened with isBenefit set for the benefit
        // flow.
        viewModel.showLoginPopupForBenefit.observe(viewLifecycleOwner) { show ->
            if (show) {
                (requireActivity() as ProductActivity).showMembershipLoginPopupView(isBenefit = true)
            }
        }
    }

}
