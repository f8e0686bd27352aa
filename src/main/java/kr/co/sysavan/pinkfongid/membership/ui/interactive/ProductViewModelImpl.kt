/*
 * Drives the store screen for interactive products by calling the product use case on an IO
 * dispatcher and publishing the results through the inherited observable fields. Page loads,
 * syncs, restores and purchases all use the same order: show progress, await the use case, hide
 * progress, then run checkUser before handleProduct so that the subscription flags and the sorted
 * bundle list are refreshed together. Purchase requests first pass through the case handler, which
 * decides between buying directly, a warning dialog, a refusal dialog or an error message. A
 * completed purchase is logged, and guests who bought a subscription are asked to log in; closing
 * that popup reloads the page.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.getProduct
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * The IO dispatcher is a constructor parameter with a default, so another dispatcher can be passed
 * in to run the use-case calls.
 */
internal class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Interactive>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ProductViewModel<Product.Interactive>(useCase) {

    companion object {
        /**
         * The retry count at which sync(tryCount) stops reporting a restore error and signals that
         * retries are over instead.
         */
        private const val MAX_RETRY = 5
    }

    override fun sendPurchaseLog(
        purchased: String,
        subscribed: String,
        productId: String,
        inappId: String,
        purchaseType: String
    ) {
        // Sends a single completed_purchase event with the current user ID and the five given
        // values as key/value pairs.
        SSWebLog.logEvent(
            "completed_purchase",
            Pair("signin", PinkfongID.userID),
            Pair("purchased", purchased),
            Pair("subscribed", subscribed),
            Pair("product_id", productId),
            Pair("inapp_id", inappId),
            Pair("purchase_type", purchaseType)
        )
    }

    override fun setUserGroup(userGroup: String) {
        _userGroup.value = userGroup
    }

    /**
     * Publishes exactly one outcome per call: the product to buy, a purchasable or unpurchasable
     * dialog, or an unavailable-item message.
     */
    override fun purchaseWithCheck(
        bundle: ProductBundle<Product.Interactive>,
        bundleList: List<ProductBundle<Product.Interactive>>
    ) {
        // An empty list means no catalogue is loaded, so the case handler is not consulted.
        if (bundleList.isEmpty()) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }
        val productList = bundleList.map {
            it.product
        }
        // The handler receives the chosen bundle together with the plain products of every bundle,
        // so it can weigh the choice against what is already owned.
        return when (val answer = caseHandler.check(bundle, productList)) {
            is ProductCaseHandler.Answer.Possible -> {
                _purchase.value = bundle.product
            }
            is ProductCaseHandler.Answer.Warning -> {
                // apply changes the shared product object itself, so the status set here stays on
                // that instance, which is also the one held in the product list.
                _purchasableDialog.value = bundle.product.apply {
                    purchaseStatus = answer.status
                }
            }
            is ProductCaseHandler.Answer.Impossible -> {
                _unPurchasableDialog.value = bundle.product.apply {
                    purchaseStatus = answer.status
                }
            }
            is ProductCaseHandler.Answer.Error -> {
                _resMessage.value = R.string.membership_item_unavailable
            }
        }
    }

    /**
     * Progress is shown before the coroutine starts, so it appears at once even if the launch is
     * delayed.
     */
    override fun purchase(request: PurchaseRequest) {
        _progress.value = true
        viewModelScope.launch {
            val result = withContext(ioDispatcher ) {
                useCase.purchase(request)
            }
            _progress.value = false
            when (result) {

                is Result.Success -> {
                    // A successful result can still carry a state, which is treated as an error;
                    // only a null state counts as a completed purchase.
                    if (result.state == null) {
                        require(result.data is ProductPage.Interactive)
                        val isLoggedIn = useCase.isLoggedIn()
                        // This runs before the logging below, so the purchased and subscribed
                        // flags read there already reflect the new purchase.
                        checkUser(result.data.products)
                        handleProduct(result.data.products)
                        // product type of the purchased item, used for the login popup below
                        val purchaseType = when (request) {
                            is PurchaseRequest.Google -> request.type
                            is PurchaseRequest.Amazon -> {
                                // Amazon requests carry no type, so it is taken from the matched
                                // product; if no product matches, the type is empty and the login
                                // popup stays hidden.
                                result.data.products.getProduct(request.product)?.type ?: ""
                            }
                        }
                        // -- log purchase
                        when (request) {
                            is PurchaseRequest.Google -> {
                                // If no product matches the request, no log is sent.
                                result.data.products.getProduct(request.product)?.apply {
                                    // Both flags default to "0" when checkUser has not yet set
                                    // them.
                                    val purchased = _isPurchased.value ?: "0"
                                    val subscribed = _isSubscribed.value ?: "0"
                                    val productId = this.productId
                                    val inappId = inApp?.product ?: ""
                                    val purchaseType = subscriptionPeriod ?: ""
                                    sendPurchaseLog(
                                        purchased,
                                        subscribed,
                                        productId,
                                        inappId,
                                        purchaseType
                                    )
                                }
                            }
                            is PurchaseRequest.Amazon -> {
                                result.data.products.getProduct(request.product)?.apply {
                                    val purchased = _isPurchased.value ?: "0"
                                    val subscribed = _isSubscribed.value ?: "0"
                                    val productId = this.productId
                                    val inappId = inApp?.product ?: ""
                                    val purchaseType = subscriptionPeriod ?: ""
                                    sendPurchaseLog(purchased, subscribed, productId, inappId,purchaseType)
                                }
                            }
                        }
                        // guests who bought a subscription are asked to log in
                        _showLoginPopupAfterPurchase.value =
                            (!isLoggedIn && purchaseType.equals("subs", true))
                    } else {
                        // A non-null state on a successful result is published as the error, and
                        // no log or popup follows.
                        _error.value = result.state
                    }
                }
                is Result.Error -> {
                    _error.value = result.error
                }
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        _purchaseAfterLogin.value = product as Product.Interactive
    }

    /**
     * Syncs first, then looks up the product by its in-app ID rather than by productId, and sends
     * it through purchaseWithCheck using the refreshed list.
     */
    override fun refreshAndPurchase(product: String) {
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false
            when (result) {
                is Result.Success -> {
                    require(result.data is ProductPage.Interactive)
                    checkUser(result.data.products)
                    handleProduct(result.data.products)
                    // If the list or the match is missing, the coroutine ends silently without a
                    // message.
                    val list = productList.value ?: return@launch
                    val matchedProduct = list.map { it.product }.firstOrNull {
                        it.inApp?.product == product
                    } ?: return@launch
                    val bundle =
                        ProductBundle.Interactive(matchedProduct, useCase.isLoggedIn())
                    purchaseWithCheck(bundle, list)
                }
                is Result.Error -> {
                    // A failed sync clears the product list, so it ends up empty.
                    handleProduct(null)
                }
            }
        }
    }

    /**
     * On failure, every page field is reset to empty or null and the error goes to the patch-error
     * field rather than the general error field.
     */
    override fun refreshPage() {
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.getPage()
            }
            _progress.value = false
            when (result) {
                is Result.Success -> {
                    require(result.data is ProductPage.Interactive)
                    checkUser(result.data.products)
                    handleProduct(result.data.products)
                    handleNotice(result.data.notices ?: emptyList())
                    _introducePopups.value = result.data.introducePopups
                    _loginPopups.value = result.data.loginPopups
                    // The flag changes only when it is exactly false; a null value is left as it
                    // is.
                    if (_isPageLoad.value == false) {
                        _isPageLoad.value = true
                    }
                    val products =
                        productList.value?.map { it.product }
                    // Checked on the freshly sorted list, so a total subscription held under
                    // another ID triggers a login request message.
                    if (products.hasTotalSubsInOtherId()) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }
                is Result.Error -> {
                    handleProduct(null)
                    handleNotice(emptyList())
                    _introducePopups.value = null
                    _loginPopups.value = null
                    _patchError.value = result.error
                }
            }
        }
    }

    /**
     * Derives the login ID and two "0"/"1" flags. For example, a subscribed "subs" product
     * together with an unsubscribed "nc-item" gives subscribed "1" and purchased "0"; a null list
     * gives "0" for both.
     */
    private fun checkUser(products: List<Product.Interactive>?) {
        _isLogin.value = PinkfongID.userID
        // Only products whose type is exactly "total-subs" or "subs" count; the comparison is
        // case-sensitive.
        val subscribed = products?.filter {
            it.isSubscribed
                    && (it.type == "total-subs"
                    || it.type == "subs")
        }
        _isSubscribed.value = if (subscribed.isNullOrEmpty()) "0" else "1"
        val purchased = products?.filter {
            // A non-consumable item counts as purchased when its isSubscribed flag is set.
            it.isSubscribed
                    && it.type == "nc-item"
        }
        _isPurchased.value = if (purchased.isNullOrEmpty()) "0" else "1"
    }

    /**
     * Turns products into bundles sorted by sequence, each tagged with one login state read once.
     * For example, sequences 3, 1, 2 become bundles in the order 1, 2, 3.
     */
    private fun handleProduct(products: List<Product.Interactive>?) {
        val bundles = products?.takeIf { it.isNotEmpty() }?.let {
            val isLoggedIn = useCase.isLoggedIn()
            it.sortedBy { product -> product.sequence }.map { product ->
                ProductBundle.Interactive(product, isLoggedIn)
            }
        }
        // Null and empty input both publish an empty list, never null.
        _productList.value = bundles ?: emptyList()
    }

    private fun handleNotice(notices: List<Notice>) {
        _noticeList.value = notices
    }

    /**
     * The single-attempt restore; a failure only shows the generic restore-failed message.
     */
    override fun sync() {
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false
            when (result) {
                is Result.Success -> handleSyncWhenSuccess(result)
                is Result.Error -> {
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    /**
     * The counted restore. For example, failing with tryCount 2 publishes the error paired with 3,
     * while failing with tryCount 5 or more publishes the retry-over signal.
     */
    override fun sync(tryCount: Int) {
        require(tryCount > 0) { "value must be greater than 1." }
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false
            when (result) {
                is Result.Success -> handleSyncWhenSuccess(result)
                is Result.Error -> {
                    if (tryCount >= MAX_RETRY) {
                        // The signal is the assignment itself; null is the only value sent.
                        _retryOver.value = null
                    } else {
                        _restoreError.value = Pair(result.error, tryCount + 1)
                    }
                }
            }
        }
    }

    /**
     * Shared by both sync variants, so success always ends with exactly one result message.
     */
    private fun handleSyncWhenSuccess(result: Result.Success<ProductPage>) {
        require(result.data is ProductPage.Interactive)
        _introducePopups.value = result.data.introducePopups
        checkUser(result.data.products)
        handleProduct(result.data.products)
        handleNotice(result.data.notices ?: emptyList())
        val products =
            productList.value?.map { it.product }
        // The login-required message replaces the success message, so a restore that finds a total
        // subscription under another ID does not report success.
        if (products.hasTotalSubsInOtherId()) {
            _resMessage.value = R.string.require_login_when_has_total_subs
        } else {
            _resMessage.value = R.string.restore_all_success
        }
    }

    /**
     * Runs on the view model scope's own dispatcher rather than the IO dispatcher, and its result
     * is not observed here.
     */
    override fun login(activity: Activity, requestCode: Int) {
        viewModelScope.launch {
            useCase.login(LoginRequest(activity, requestCode))
        }
    }

    /**
     * Works only when the use case is the Google variant of the deletable interface; any other use
     * case gets a fixed message and no progress is shown.
     */
    fun deleteOwnedItemsWithConsume(product: String) {
        val compat = useCase as? OwnedItemDeletable.Google
        if (compat == null) {
            _message.value = "아마존은 지원안해여 ㅎㅎ"
            return
        }
        _progress.value = true
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                compat.deleteOwnedItemsWithConsume(product)
            }
            _progress.value = false
            // Both outcomes end as a plain text message that includes the returned data or the
            // error.
            _message.value = when (result) {
                is Result.Success -> "성공했어용\n " + result.data
                is Result.Error -> "삭제실패했어용 " + result.error
            }
        }
    }

    /**
     * Accepts any deletable implementation, whereas the consume variant above needs the Google
     * one.
     */
    fun deleteOwnedItems() {
        val deletable = useCase as? OwnedItemDeletable
        if (deletable == null) {
            _message.value = "개발자 잘못이에여. 개발자에게 제보해주세여"
            return
        }
        _progress.value = true
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                deletable.deleteOwnedItems()
            }
            _progress.value = false
            _message.value = when (result) {
                is Result.Success -> "성공했어용\n " + result.data
                is Result.Error -> "삭제실패했어용 " + result.error
            }
        }
    }

    /**
     * The page reloads only when the after-purchase popup was showing, so a purchase made as a
     * guest is reflected; both popup flags are then cleared in either case.
     */
    fun hideLoginPopup() {
        if (_showLoginPopupAfterPurchase.value == true) {
            refreshPage()
        }
        _showLoginPopupAfterPurchase.value = false
        _showLoginPopupForBenefit.value = false
    }

}
