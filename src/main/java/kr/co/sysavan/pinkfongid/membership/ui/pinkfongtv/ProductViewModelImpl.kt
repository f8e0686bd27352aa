/*
 * Drives a product page of Product.Ptv items. Each public action runs a use-case call through
 * load, which shows progress, runs the call on the IO dispatcher, and hands the Result to a
 * success or an error handler on the view model's scope. A successful page goes through showPage,
 * which fills the shared underscore fields: the login, subscribed and purchased flags, the sorted
 * product bundles and the notices. Later calls such as purchase and refreshAndPurchase read these
 * fields back. A purchase first passes purchaseWithCheck, where the case handler chooses to buy,
 * warn, refuse or report an error, and every outcome is signalled by setting a field rather than
 * by a return value.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.Activity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.ssweblog.SSWebLog

/** The Pinkfong TV page: its subscriptions, bought and restored as the interactive page's are. */
internal class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Ptv>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ProductViewModel<Product.Ptv>(useCase) {

    companion object {
        /**
         * A failed sync(tryCount) below this count asks for another try; at or above it the
         * retry-over field is set instead.
         */
        private const val MAX_RETRY = 5
    }

    /**
     * Adds the current user id as signin; purchase passes the "0"/"1" flags that showPage has just
     * set.
     */
    override fun sendPurchaseLog(purchased: String, subscribed: String, productId: String, inappId: String, purchaseType: String) {
        SSWebLog.logEvent(
            "completed_purchase",
            "signin" to PinkfongID.userID,
            "purchased" to purchased,
            "subscribed" to subscribed,
            "product_id" to productId,
            "inapp_id" to inappId,
            "purchase_type" to purchaseType
        )
    }

    override fun setUserGroup(userGroup: String) {
        _userGroup.value = userGroup
    }

    override fun purchaseWithCheck(bundle: ProductBundle<Product.Ptv>, bundleList: List<ProductBundle<Product.Ptv>>) {
        // With no bundles the handler has nothing to compare against, so the item is reported
        // unavailable without asking it.
        if (bundleList.isEmpty()) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }
        // Warning and Impossible store the answer's status on the product before publishing it, so
        // the dialog's observer reads the status from the product; Possible starts the buy by
        // publishing the product alone.
        when (val answer = caseHandler.check(bundle, bundleList.map { it.product })) {
            is ProductCaseHandler.Answer.Possible -> _purchase.value = bundle.product
            is ProductCaseHandler.Answer.Warning -> _purchasableDialog.value = bundle.product.apply { purchaseStatus = answer.status }
            is ProductCaseHandler.Answer.Impossible -> _unPurchasableDialog.value = bundle.product.apply { purchaseStatus = answer.status }
            is ProductCaseHandler.Answer.Error -> _resMessage.value = R.string.membership_item_unavailable
        }
    }

    /**
     * A success that carries a non-null state is published as an error, and the page is left
     * unchanged.
     */
    override fun purchase(request: PurchaseRequest) = load({ useCase.purchase(request) }) { result ->
        if (result.state == null) {
            showPage(result.data)
            (request as? PurchaseRequest.Google)?.let { google ->
                _productList.value?.map { it.product }?.firstOrNull { it.inApp?.product == google.product }?.let {
                    // The flags are read after showPage, so they describe the page this purchase
                    // returned; an unset flag counts as "0". Only a Google request whose product
                    // matches a listed bundle's in-app product is logged.
                    sendPurchaseLog(_isPurchased.value ?: "0", _isSubscribed.value ?: "0", it.productId, google.product, it.type)
                }
            }
        } else {
            _error.value = result.state
        }
    }

    override fun loginAndPurchase(product: Product) {
        // The product must be a Product.Ptv, or the cast throws; an observer of this field handles
        // the login before the purchase.
        _purchaseAfterLogin.value = product as Product.Ptv
    }

    /**
     * Syncs, then finds the bundle whose in-app product id equals [product] in the refreshed list
     * and runs the usual check on it. With no list or no match it stops quietly, and errors go to
     * the default error field.
     */
    override fun refreshAndPurchase(product: String) = load({ useCase.sync() }) { result ->
        showPage(result.data)
        val list = _productList.value ?: return@load
        val bundle = list.firstOrNull { it.product.inApp?.product == product } ?: return@load
        purchaseWithCheck(bundle, list)
    }

    override fun refreshPage() = load({ useCase.getPage() }) { result ->
        showPage(result.data)
        // Only a false value turns true; a null one is left null.
        if (_isPageLoad.value == false) _isPageLoad.value = true
    }

    /**
     * Unlike sync(tryCount), a failure only shows the restore-failed message and sets no error
     * state.
     */
    override fun sync() = load({ useCase.sync() }, { _resMessage.value = R.string.restore_all_fail }) { result ->
        showPage(result.data)
        _resMessage.value = R.string.restore_all_success
    }

    override fun sync(tryCount: Int) {
        require(tryCount > 0) { "value must be greater than 1." }
        // Example: a failure with tryCount 1 publishes the state paired with 2 so the caller can
        // retry; a failure with tryCount 5 sets the retry-over field to null.
        load({ useCase.sync() }, { if (tryCount >= MAX_RETRY) _retryOver.value = null else _restoreError.value = it to tryCount + 1 }) {
            showPage(it.data)
            _resMessage.value = R.string.restore_all_success
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        // Runs on the view model's scope without the progress flag or the IO dispatcher that load
        // uses.
        viewModelScope.launch { useCase.login(LoginRequest(activity, requestCode)) }
    }

    /** Runs [call] off the main thread under the progress indicator; an error goes to [onError], else to the error field. */
    private fun load(
        call: suspend () -> Result<ProductPage>,
        onError: (kr.co.sysavan.pinkfongid.membership.data.State) -> Unit = { _error.value = it },
        onSuccess: (Result.Success<ProductPage>) -> Unit
    ) {
        // Progress goes on before the launch and off before either handler runs; only call()
        // leaves the scope's dispatcher, so the handlers set the fields there.
        _progress.value = true
        viewModelScope.launch {
            val result = withContext(ioDispatcher) { call() }
            _progress.value = false
            when (result) {
                is Result.Success -> onSuccess(result)
                is Result.Error -> onError(result.error)
            }
        }
    }

    private fun showPage(page: ProductPage) {
        // Throws for any page that is not the Ptv kind; a null product or notice list becomes
        // empty.
        require(page is ProductPage.Ptv)
        val products = page.products.orEmpty()
        _isLogin.value = PinkfongID.userID
        // Subscribed is "1" when any subscribed product has type "total-subs" or "subs"; purchased
        // is "1" for a subscribed "nc-item". Example: a subscribed nc-item beside an unsubscribed
        // subs product gives subscribed "0" and purchased "1".
        _isSubscribed.value = if (products.any { it.isSubscribed && (it.type == "total-subs" || it.type == "subs") }) "1" else "0"
        _isPurchased.value = if (products.any { it.isSubscribed && it.type == "nc-item" }) "1" else "0"
        val isLoggedIn = useCase.isLoggedIn()
        // The bundles are ordered by sequence, and each one carries the login state that was read
        // once here.
        _productList.value = products.sortedBy { it.sequence }.map { ProductBundle.Ptv(it, isLoggedIn) }
        _noticeList.value = page.notices.orEmpty()
    }
}
