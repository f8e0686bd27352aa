/*
 * Shows a store page as a horizontal product list with footer links, using a view model shared
 * with the host activity. onCreate prepares Glide and starts a refresh; onViewCreated binds views,
 * then observes LiveData, then installs listeners, and initView must come first because the other
 * two use the lateinit views and adapter. Product and notice lists flow into the adapter. Each
 * purchase emission becomes a market-specific PurchaseRequest, which is passed to
 * viewModel.purchase from a KidsLock callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.view.onClickUrlWithKidsLock
import kr.co.sysavan.pinkfongid.membership.util.toast

class ProductFragment : Fragment() {

    companion object {
        fun createInstance(): ProductFragment {
            return ProductFragment()
        }
    }

    /**
     * Scoped to the activity, so this fragment and others in the same activity see one instance
     * and its LiveData.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    private lateinit var productListAdapter: ProductListAdapter

    /**
     * Kept as a field so that every tap on the hidden area goes through the same accessor
     * instance.
     */
    private val hiddenAccessor = FragmentAccessor()

    private lateinit var glide: RequestManager

    private lateinit var pinkfongStoreImgView: ImageView
    private lateinit var headerView: ImageView

    private lateinit var hiddenAreaView: View
    private lateinit var restoreBtnView: TextView
    private lateinit var backView: ImageView
    private lateinit var tosBtnView: TextView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongtvTosView: TextView
    private lateinit var privacyTosView: TextView
    private lateinit var productListView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glide = Glide.with(this)
        // View모델의 데이터 갱신 로직 호출.
        viewModel.refreshPage()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_for_ptv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        // requireView works here because initView is only called from onViewCreated, after
        // onCreateView has returned the inflated layout.
        with(requireView()) {
            productListView = findViewById(R.id.product_list)
            pinkfongStoreImgView = findViewById(R.id.pinkfong_store)
            headerView = findViewById(R.id.header)
            hiddenAreaView = findViewById(R.id.hidden_area)
            restoreBtnView = findViewById(R.id.restore)
            backView = findViewById(R.id.product_back)
            tosBtnView = findViewById(R.id.pinkfongtv_notice)
            pinkfongServiceTosView = findViewById(R.id.pinkfong_service)
            pinkfongtvTosView = findViewById(R.id.pinkfongtv_tos)
            privacyTosView = findViewById(R.id.privacy)
        }
        // The list's own footer links go where the page's do.
        val openUrl = { res: Int -> { CustomTabWebActivity.showKidsLockAndStart(getString(res), activity) } }
        // The first callback casts the item to ProductBundle.Ptv, so the adapter must pass only
        // that kind or a ClassCastException follows. The three empty lambdas are no-ops. The fifth
        // clicks the page's hidden area, so the list's trigger goes through the same accessor
        // check. openUrl returns a lambda, so each string is resolved only when the link is
        // tapped.
        productListAdapter = ProductListAdapter(
            { viewModel.purchaseWithCheck(it as ProductBundle.Ptv, viewModel.productList.value.orEmpty()) },
            {}, {}, {}, { hiddenAreaView.performClick() }, openUrl(R.string.pinkfong_contect), { viewModel.sync() },
            openUrl(R.string.pinkfong_total_service_tos_url), openUrl(R.string.pinkfongtv_tos_url),
            openUrl(R.string.privacy_tos_url), openUrl(R.string.pinkfongtv_notice_url)
        )
        productListView.adapter = this@ProductFragment.productListAdapter
        // Scrolls horizontally and is not reversed, so the first item sits at the start edge.
        productListView.layoutManager =
            LinearLayoutManager(productListView.context, RecyclerView.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            // Ends the whole host activity rather than popping a fragment back stack.
            requireActivity().finish()
        }
        hiddenAreaView.setOnClickListener {
            if (hiddenAccessor.attemptAccess()) {
                // A safe cast is used, so a host that does not implement HiddenViewAccessible
                // makes the tap do nothing.
                val hiddenViewAccessible = (requireActivity() as? HiddenViewAccessible)
                hiddenViewAccessible?.showHiddenView()
            }
        }
        restoreBtnView.setOnClickListener {
            viewModel.sync()
        }
        tosBtnView.onClickUrlWithKidsLock(R.string.pinkfongtv_notice_url)
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongtvTosView.onClickUrlWithKidsLock(R.string.pinkfongtv_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        pinkfongStoreImgView.onClickUrlWithKidsLock(R.string.pinkfong_store_url)
        // The empty listener makes the header clickable, so it consumes taps instead of passing
        // them to views beneath it.
        headerView.setOnClickListener { }
    }

    private fun observeLiveData() {
        // Bound to viewLifecycleOwner, so observers are removed when the view is destroyed and are
        // not stacked when the view is recreated.
        viewModel.productList.observe(viewLifecycleOwner) { productListAdapter.setProducts(it) }
        viewModel.noticeList.observe(viewLifecycleOwner) { productListAdapter.setNotices(it) }
        viewModel.purchase.observe(viewLifecycleOwner) { productInfo ->
            val purchaseRequest: PurchaseRequest? = when (Market.current) {
                Market.GOOGLE_PLAY -> {
                    PurchaseRequest.Google.create(requireActivity(), productInfo as Product)
                }
                Market.AMAZON -> PurchaseRequest.Amazon.create(productInfo as Product)
                else -> throw NotImplementedError()
            }

            // A builder returning null ends the handling with a generic error toast, and no
            // purchase is started.
            if (purchaseRequest == null) {
                requireContext().toast(R.string.membership_unknown_error)
                return@observe
            }
            // The purchase call sits inside the KidsLock callback, so viewModel.purchase runs only
            // when KidsLock invokes that callback.
            val canceler = KidsLock(requireActivity(), {
                viewModel.purchase(purchaseRequest)
            })
            canceler.show()
        }
    }
}
