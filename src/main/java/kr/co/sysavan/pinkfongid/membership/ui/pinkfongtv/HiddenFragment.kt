/*
 * A hidden screen lists three fixed subscription products that can be bought, toggles the view
 * model's pre-live flag, and copies two tokens to the clipboard with a toast. Views are looked up
 * in onCreateView and wired in onViewCreated, which fills the adapter last. A row click goes
 * through the adapter's onClick lambda to viewModel.purchase. The view model is scoped to the
 * hosting activity, so the pre-live flag and rgToken are shared with other fragments of that
 * activity.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

  companion object {
    /**
     * All three IDs become SUBS items below and are passed unchanged as the product of a Google
     * subscription purchase.
     */
    private const val LEGACY_1MONTH = "pinkfongtv.ko.1month_sspromo"
    private const val LEGACY_1YEAR = "pinkfongtv.ko.1year_subscription"
    private const val LEGACY_PINKFONG_ONLY = "pinkfongtv.ko.1month.pinkfong"

    fun createInstance(): HiddenFragment {
      return HiddenFragment()
    }
  }

  /** 레가시 상품 리스트 어댑터 */
  class ListAdapter(
    private val onClick: (ListAdapter.Item) -> Unit
  ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    /** 레거시 상품 정보 */
    data class Item(
      val product: String,
      val type: String
    )

    /** 레거시 상품 아이템 뷰홀더 */
    class ViewHolder(
      private val view: View,
      private val onClick: (Item) -> Unit
    ) : RecyclerView.ViewHolder(view) {

      private val productTextView = view.findViewById<TextView>(R.id.product)

      fun bind(item: Item) {
        // The template only turns the product ID into the row's text.
        productTextView.text = "${item.product}"

        // The listener is reset on every bind, so a recycled holder reports the item it now shows,
        // not the one it was created for.
        itemView.setOnClickListener { onClick.invoke(item) }
      }
    }

    /**
     * The adapter keeps its own list; setItems copies into it rather than holding the caller's
     * list.
     */
    private val items: MutableList<Item> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.content_legacy_item_for_ptv, parent, false)
      return ViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun setItems(items: List<Item>) {
      // Clearing first means repeated calls replace the rows instead of appending.
      // notifyDataSetChanged then redraws every row.
      this.items.clear()
      this.items.addAll(items)
      notifyDataSetChanged()
    }
  }

  /** 레거시 상품 리스트 */
  private lateinit var legacyListView: RecyclerView

  /** pre live 모드 스위치 뷰 */
  private lateinit var preLiveSwitchView: SwitchCompat

  /** RG 토큰 복사 버튼 뷰 */
  private lateinit var rgTokenBtnView: Button

  /** 핑크퐁 Access 토큰 버튼 뷰 */
  private lateinit var accessTokenBtnView: Button

  /** 상품 목록 */
  private val items = listOf<ListAdapter.Item>(
    ListAdapter.Item(
      LEGACY_1MONTH,
      BillingClient.ProductType.SUBS
    ),
    ListAdapter.Item(
      LEGACY_1YEAR,
      BillingClient.ProductType.SUBS
    ),
    ListAdapter.Item(
      LEGACY_PINKFONG_ONLY,
      BillingClient.ProductType.SUBS
    )
  )

  /** 클립보드 매니저 */
  private val clipboardManager by lazy { requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

  /** 리스트 어댑터 */
  private val listAdapter = ListAdapter {
    // This lambda runs only when a row is clicked, so requireActivity and the activity-scoped
    // viewModel are reached while the fragment is attached, even though viewModel is declared
    // after this field.
    viewModel.purchase(PurchaseRequest.Google.Subs(requireActivity(), it.product))
  }

  /** 뷰 모델 */
  private val viewModel: ProductViewModelImpl by activityViewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_hidden_for_ptv, container, false)

    // These lateinit fields are first read in onViewCreated. Touching them before onCreateView
    // throws.
    legacyListView = view.findViewById(R.id.legacy_list)
    preLiveSwitchView = view.findViewById(R.id.pre_live_switch)
    rgTokenBtnView = view.findViewById(R.id.rg_token)
    accessTokenBtnView = view.findViewById(R.id.access_token)

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    legacyListView.adapter = listAdapter
    legacyListView.layoutManager = LinearLayoutManager(requireContext())

    // The saved state is applied before the listener is attached, so this initial value neither
    // writes back to the view model nor shows a toast.
    preLiveSwitchView.isChecked = viewModel.isPreLiveMode

    preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
      viewModel.isPreLiveMode = isChecked
      requireContext().toast("pre live : " + if (isChecked) "ON" else "OFF")
    }

    rgTokenBtnView.setOnClickListener {
      // let yields the success message only when rgToken is non-null; otherwise the elvis branch
      // gives the null message and the clipboard is left untouched.
      val msg = viewModel.rgToken?.let {
        clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", it))
        "Rg Token 클립보드에 저장!! $it"
      } ?: "RgToken NULL!"
      requireContext().toast(msg)
    }

    accessTokenBtnView.setOnClickListener {
      MembershipManager.pinkfongId.fetchAccessTokenAsync(true) { result ->
        // The user may have left the screen while the token was fetched.
        if (!isAdded) return@fetchAccessTokenAsync
        // The login check runs after the fetch, so a logged-out user gets this message whatever
        // the result was.
        if (!MembershipManager.pinkfongId.isLoggedIn) {
          requireContext().toast("로그인이 안되어있어용")
          return@fetchAccessTokenAsync
        }

        // There are three outcomes: failure gives "PID ERROR!!", success with an empty token gives
        // "EMPTY", and only a non-empty token is copied.
        val msg = if (result.isSuccess) {
          if (result.accessToken.isNotEmpty()) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", result.accessToken))
            "Access Token 클립보드에 저장!! ${result.accessToken}"
          } else
            "Access Token EMPTY!!"
        } else
          "PID ERROR!!"
        requireContext().toast(msg)
      }
    }

    // This runs on every view creation. The adapter is a fragment field that outlives the view, so
    // the rows are refilled from the same fixed list.
    listAdapter.setItems(items)
  }
}
