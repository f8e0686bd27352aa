/*
 * Shows a hidden screen that lists in-app products from the activity-scoped view model, lets the
 * user delete owned items, toggles pre-live mode and copies tokens to the clipboard. In onCreate,
 * the product list LiveData is filtered and mapped into ListAdapter rows. Tapping a row opens a
 * confirm dialog that calls deleteOwnedItemsWithConsume and then refreshPage. The view fields are
 * bound in onCreateView and must be set before onViewCreated wires the adapter, switch and
 * buttons.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    private lateinit var ncItemListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    private lateinit var ownedItemDeleteAllBtnView: Button
    private lateinit var listAdapter: ListAdapter

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * state.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    /**
     * Lazy because requireContext only works once the fragment is attached; it is resolved on the
     * first button click.
     */
    private val clipboardManager by lazy { requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    /**
     * Each row click builds a fresh dialog. refreshPage runs after either branch of the delete
     * button, even when nothing was deleted.
     */
    private val onClick: ((ListAdapter.Item) -> Unit) = { item ->
        AlertDialog.Builder(requireContext())
            .setMessage("${item.product}를 삭제하시겠습니까??")
            .setNegativeButton("취소") { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton("삭제") { dialog, _ ->
                if (item.product == "???") {
                    // "???" is the placeholder set in onCreate when the in-app product is null, so
                    // no delete request is sent for it.
                    requireContext().toast("PRODUCT IS NULL!!!!")
                } else {
                    viewModel.deleteOwnedItemsWithConsume(item.product)
                }
                viewModel.refreshPage()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    companion object {
        fun createInstance(): HiddenFragment {
            return HiddenFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in onCreateView, so the same adapter and its rows survive view
        // recreation and exist before the first LiveData emission.
        listAdapter = ListAdapter(onClick)
        // Observes with the fragment's lifecycle and only updates the adapter, never views
        // directly. A null list is ignored and leaves the current rows unchanged.
        viewModel.productList.observe(this) { list ->
            if (list == null) return@observe

            // Only products with isNcItem set and a non-null inApp are kept. For example, three
            // products where one is not an nc item and one lacks inApp yield one row.
            val products = list.map { it.product }
                .filter { it.isNcItem }
                .filter { it.inApp != null }
                .map { interactive ->
                    ListAdapter.Item(
                        interactive.inApp?.product ?: "???",
                        interactive.type,
                        interactive.ownedItem?.originPurchaseToken,
                        interactive.isSubscribed,
                        interactive.isBindingCurrentId
                    )
                }

            listAdapter.setItems(products)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Assigns every lateinit view field. Reading one before this runs throws
        // UninitializedPropertyAccessException.
        return inflater.inflate(R.layout.fragment_hidden_for_interactive, container, false).also {
            ncItemListView = it.findViewById(R.id.nc_item_list)
            preLiveSwitchView = it.findViewById(R.id.pre_live_switch)
            rgTokenBtnView = it.findViewById(R.id.rg_token)
            accessTokenBtnView = it.findViewById(R.id.access_token)
            ownedItemDeleteAllBtnView = it.findViewById(R.id.delete_owned_item_all)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ncItemListView.adapter = listAdapter
        ncItemListView.layoutManager = LinearLayoutManager(requireContext())

        // The initial state is set before the listener is attached, so restoring it does not write
        // back to the view model or show a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLiveMode = isChecked
            context?.toast("pre live : ${if (isChecked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            // With a null token, nothing is copied and only the "RgToken NULL!" message is shown.
            val message = viewModel.rgToken?.let { token ->
                clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", token))
                "Rg Token 클립보드에 저장!! $token"
            } ?: "RgToken NULL!"
            requireContext().toast(message)
        }

        accessTokenBtnView.setOnClickListener {
            MembershipManager.pinkfongId.fetchAccessTokenAsync(true) { idResult ->
                // The user may have left the screen while the token was fetched.
                if (!isAdded) return@fetchAccessTokenAsync
                // When not logged in, a toast is shown and the callback returns early, skipping
                // the final toast and the clipboard.
                val message = if (!MembershipManager.pinkfongId.isLoggedIn) {
                    requireContext().toast("로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                } else if (idResult.isSuccess) {
                    // A successful result with an empty token leaves the clipboard unchanged.
                    if (idResult.accessToken.isNotEmpty()) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", idResult.accessToken))
                        "Access Token 클립보드에 저장!! ${idResult.accessToken}"
                    } else {
                        "Access Token EMPTY!!"
                    }
                } else {
                    "PID ERROR!!"
                }
                requireContext().toast(message)
            }
        }

        ownedItemDeleteAllBtnView.setOnClickListener {
            // Deletes all owned items, then reloads the page so the observer pushes the new list.
            viewModel.deleteOwnedItems()
            viewModel.refreshPage()
        }
    }

    class ListAdapter(
        private val onClick: (Item) -> Unit
    ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        /**
         * Owned copy of the rows, replaced wholesale by setItems.
         */
        private val items = arrayListOf<Item>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.content_nc_item_for_delete,
                parent,
                false
            )
            return ViewHolder(view, onClick)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not affect the rows. Every row is then redrawn, with no diffing.
         */
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (Item) -> Unit
        ) : RecyclerView.ViewHolder(view) {

            private val productTextView = view.findViewById<TextView>(R.id.product)
            private val hasProductTextView = view.findViewById<TextView>(R.id.has_product)

            fun bind(item: Item) {
                productTextView.text = item.product
                // Shows "소유됨" when subscribed and bound to the current ID, "타PID에 바인딩됨" when
                // subscribed to another ID, and "구매안됨" otherwise.
                hasProductTextView.text = if (item.isSubscribed)
                    if (item.isBindingCurrentId) "소유됨" else "타PID에 바인딩됨"
                else
                    "구매안됨"

                // Reset on every bind because holders are recycled, so a click always reports the
                // item currently shown.
                view.setOnClickListener { onClick(item) }
            }
        }

        /**
         * bind does not display purchaseToken or type; they are only carried along with the row.
         */
        data class Item(
            val product: String,
            val type: String,
            val purchaseToken: String? = null,
            val isSubscribed: Boolean = false,
            val isBindingCurrentId: Boolean = false
        )
    }
}
