/*
 * Hosts the product screen: it shows the product fragment in the frame container and swaps in the
 * hidden fragment when asked, with Back support. A view model, built from an injected use case and
 * a case handler, drives the progress bar and a page-exposure log event. A live-data delegate
 * turns the view model's message, error, retry and dialog streams into UI. An activity-result
 * delegate is set up in onCreate, writes into outState and receives each onActivityResult call.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.ssweblog.SSWebLog

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {
    private val productFragment: Fragment = ProductFragment.createInstance()
    /**
     * Lazy, so the hidden fragment is built on the first showHiddenView call and that same
     * instance is reused on later calls.
     */
    private val hiddenFragment: Fragment by lazy { HiddenFragment.createInstance() }
    override val layoutId: Int = R.layout.activity_product
    private val viewModel: ProductViewModelImpl by viewModels()
    /**
     * The factory is given the application context rather than the activity when the product use
     * case is provided.
     */
    override fun createProductViewModelFactory(): ViewModelProvider.Factory = ProductViewModelFactory(applicationContext.let { applicationContext ->
        Injector.provideProductUseCase(applicationContext)
    }, ProductCaseHandlerImpl())

    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindViews()
        bindObservers()
        // A recreated activity gets its product fragment back from the fragment manager.
        if (savedInstanceState == null) initFragment()
        ActivityLiveDataDelegate(MembershipActivityLiveDataHelperImpl(this, viewModel)).apply {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }
        // Both onSaveInstanceState and onActivityResult use this lateinit field, so it is set in
        // onCreate, and init gets savedInstanceState to restore what saveInstanceState wrote.
        activityResultDelegate = ActivityResultDelegate(ActivityResultHelperImpl(viewModel)).apply { init(this@ProductActivity, savedInstanceState) }
        // setUserGroup is called only when the intent, its extras and a "user_group" string all
        // exist; otherwise it is skipped.
        intent?.extras?.getString("user_group")?.let { viewModel.setUserGroup(it) }
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        viewModel.apply {
            // true shows the bar, while false uses GONE, so the bar takes no layout space instead
            // of leaving a blank gap.
            progress.observe(this@ProductActivity) { isProgress -> progressBar.visibility = when (isProgress) { true -> View.VISIBLE; false -> View.GONE } }
            // Logs only when isPageLoad emits true; purchased and subscribed are read at that
            // moment, so they may be null if those values were never set.
            isPageLoad.observe(this@ProductActivity) { if (it) SSWebLog.logEvent("exposed_mem", "signin" to PinkfongID.userID, "purchased" to isPurchased.value, "subscribed" to isSubscribed.value) }
        }
    }

    private fun initFragment() {
        supportFragmentManager.beginTransaction()
                .add(R.id.frame, productFragment, FRAGMENT_TAG_PRODUCT_FRAGMENT)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultDelegate.saveInstanceState(outState)
    }

    private lateinit var activityResultDelegate: ActivityResultDelegate

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on whatever its request code, and the delegate decides what to
        // handle.
        activityResultDelegate.performActivityResult(this@ProductActivity, requestCode, resultCode, data)
    }

    fun showProductDifferencesPopupView() {
        // All three popups share one tag, so a lookup by that tag finds only the most recently
        // shown one.
        MembershipInfoPopupDialogFragment.createInstance().show(supportFragmentManager, FRAGMENT_TAG_POPUP_FRAGMENT)
    }

    fun showMembershipLoginPopupView(isBenefit: Boolean = false) {
        MembershipLoginPopupDialogFragment.createInstance(isBenefit).show(supportFragmentManager, FRAGMENT_TAG_POPUP_FRAGMENT)
    }

    fun showProductMembershipPopupView(details: List<ImageUrl>) {
        MembershipDetailsPopupDialogFragment.createInstance(details).show(supportFragmentManager, FRAGMENT_TAG_POPUP_FRAGMENT)
    }

    override fun showHiddenView() {
        // Replace takes the product fragment out of the frame, and addToBackStack lets Back undo
        // the transaction and restore it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, hiddenFragment, FRAGMENT_TAG_HIDDEN_FRAGMENT)
            .addToBackStack(null).commit()
    }

    companion object {
        private const val FRAGMENT_TAG_PRODUCT_FRAGMENT = "product_fragment"
        private const val FRAGMENT_TAG_HIDDEN_FRAGMENT = "hidden_fragment"
        private const val FRAGMENT_TAG_POPUP_FRAGMENT = "popup_fragment"
    }
}
