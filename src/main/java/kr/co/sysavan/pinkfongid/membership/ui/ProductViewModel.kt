/*
 * Holds the observable state of a product page for its activity and fragments, over a
 * ProductUseCase. Subclasses do the page's work in the abstract methods and set results on the
 * protected mutable fields. Views observe the public read-only fields, each of which is the same
 * object as its mutable twin. Only the pre-live flag and the rg token reach the use case here, and
 * both are read through on every access. Since these are MutableLiveData, a field is set with
 * setValue on the main thread or with postValue from other threads.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.LoginPromptImageHeader
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

/**
 * The state of a product page. Each event or value is set on its protected `_` field and observed
 * through the public field of the same name.
 */
abstract class ProductViewModel<T : Product>(private val useCase: ProductUseCase) : ViewModel() {
    /**
     * Every field here holds only its last value, and an observer that starts later is given that
     * value again.
     */
    protected val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> = _progress
    protected val _resMessage = MutableLiveData<Int>()
    val resMessage: LiveData<Int> = _resMessage
    protected val _message = MutableLiveData<String>()
    val message: LiveData<String> = _message
    protected val _error = MutableLiveData<State>()
    val error: LiveData<State> = _error
    protected val _patchError = MutableLiveData<State>()
    val patchError: LiveData<State> = _patchError
    /** The failed restore's state and the try it is to be retried as. */
    protected val _restoreError = MutableLiveData<Pair<State, Int>>()
    val restoreError: LiveData<Pair<State, Int>> = _restoreError
    protected val _retryOver = MutableLiveData<Any?>()
    /**
     * Its type carries no data; any value set, null included, notifies the observers.
     */
    val retryOver: LiveData<Any?> = _retryOver
    protected val _purchase = MutableLiveData<T>()
    val purchase: LiveData<T> = _purchase
    protected val _purchasableDialog = MutableLiveData<T>()
    val purchasableDialog: LiveData<T> = _purchasableDialog
    protected val _unPurchasableDialog = MutableLiveData<T>()
    val unPurchasableDialog: LiveData<T> = _unPurchasableDialog
    protected val _purchaseAfterLogin = MutableLiveData<T>()
    val purchaseAfterLogin: LiveData<T> = _purchaseAfterLogin
    protected val _productList = MutableLiveData<List<ProductBundle<T>>>()
    val productList: LiveData<List<ProductBundle<T>>> = _productList
    protected val _noticeList = MutableLiveData<List<Notice>>()
    val noticeList: LiveData<List<Notice>> = _noticeList
    protected val _introducePopups = MutableLiveData<List<ImageUrl>?>()
    /**
     * A null that is set reaches observers as a value, unlike a field that was never set.
     */
    val introducePopups: LiveData<List<ImageUrl>?> = _introducePopups
    protected val _loginPopups = MutableLiveData<LoginPromptImageHeader?>()
    /**
     * MembershipLoginPopupDialogFragment reads this value once, when it builds its view, to pick
     * its image.
     */
    val loginPopups: LiveData<LoginPromptImageHeader?> = _loginPopups
    /**
     * Starts false, so observers get false at once. The fields without an initial value notify
     * nothing until they are first set.
     */
    protected val _isPageLoad = MutableLiveData(false)
    val isPageLoad: LiveData<Boolean> = _isPageLoad
    /** "1" when a non-consumable is owned, else "0". */
    protected val _isPurchased = MutableLiveData<String>()
    val isPurchased: LiveData<String> = _isPurchased
    /** "1" when a subscription is owned, else "0". */
    protected val _isSubscribed = MutableLiveData<String>()
    val isSubscribed: LiveData<String> = _isSubscribed
    protected val _isLogin = MutableLiveData<Long>()
    val isLogin: LiveData<Long> = _isLogin
    protected val _userGroup = MutableLiveData<String>()
    val userGroup: LiveData<String> = _userGroup
    protected val _showLoginPopupAfterPurchase = MutableLiveData<Boolean>()
    val showLoginPopupAfterPurchase: LiveData<Boolean> = _showLoginPopupAfterPurchase
    protected val _showLoginPopupForBenefit = MutableLiveData<Boolean>()
    val showLoginPopupForBenefit: LiveData<Boolean> = _showLoginPopupForBenefit

    /** The ids of the products already logged as shown. */
    val exposedProductIds: LiveData<MutableSet<String>> = MutableLiveData(mutableSetOf())

    /**
     * Not stored here: each read and write goes to the use case.
     */
    var isPreLiveMode: Boolean
        get() = useCase.isPreLiveMode()
        set(value) = useCase.setPreLiveMode(value)

    /**
     * Read from the use case on every access; null when it has none.
     */
    val rgToken: String?
        get() = useCase.getRgToken()

    abstract fun sendPurchaseLog(purchased: String, subscribed: String, productId: String, inappId: String, purchaseType: String)
    abstract fun setUserGroup(userGroup: String)
    /**
     * Takes the whole list along with the chosen bundle, since ProductCaseHandler.check needs all
     * the products to judge one.
     */
    abstract fun purchaseWithCheck(bundle: ProductBundle<T>, bundleList: List<ProductBundle<T>>)
    abstract fun purchase(request: PurchaseRequest)
    abstract fun loginAndPurchase(product: Product)
    abstract fun refreshAndPurchase(product: String)
    abstract fun refreshPage()
    abstract fun sync()
    abstract fun sync(tryCount: Int)
    /**
     * MembershipLoginPopupDialogFragment calls this with its host activity and
     * RequestCode.Login.code.
     */
    abstract fun login(activity: Activity, requestCode: Int)
}
