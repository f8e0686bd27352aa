/*
 * Runs the product screen. onCreate binds the progress bar, mirrors the view model's progress flag
 * onto it and adds the product fragment if it is not already there. It then registers the message,
 * error, retry and dialog observers through a live-data delegate and creates the activity-result
 * delegate. Saved state and activity results are forwarded to that delegate, so it must exist
 * before either callback runs. showHiddenView pushes a hidden fragment onto the back stack, and
 * each back stack change refreshes the page when a ProductFragment is found under its tag.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelper
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {
    private val viewModel: ProductViewModelImpl by viewModels()
    override val layoutId: Int
        get() = R.layout.activity_product

    /**
     * Pairs the product use case from Injector, built from the application context, with this
     * package's case handler, so purchase checks follow ProductCaseHandlerImpl.
     */
    override fun createProductViewModelFactory(): ViewModelProvider.Factory {
        val productUseCase = Injector.provideProductUseCase(applicationContext)
        return ProductViewModelFactory(productUseCase, ProductCaseHandlerImpl())
    }

    private lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindViews()
        bindObservers()
        initFragment()
        // Each observe call inside apply registers one observer on the view model. The delegate is
        // not kept after the calls, and the registrations are all it is needed for.
        val observeHelper: MembershipActivityLiveDataHelper = MembershipActivityLiveDataHelperImpl(this, viewModel)
        val activityLiveDataDelegate = ActivityLiveDataDelegate(observeHelper).apply {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }
        // Assigned here so the lateinit field is set before onSaveInstanceState or
        // onActivityResult can read it. Reading it earlier would throw. savedInstanceState is
        // passed so the delegate can pick up what it wrote in saveInstanceState.
        activityResultDelegate = ActivityResultDelegate(ActivityResultHelperImpl(viewModel)).apply {
            init(this@ProductActivity, savedInstanceState)
        }
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        with(viewModel) {
            // A true value shows the bar. A false value uses GONE, so the bar also takes no layout
            // space.
            progress.observe(this@ProductActivity) { visible ->
                progressBar.visibility = when (visible) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }
        }
    }

    private fun initFragment() {
        // Runs on every push or pop, including the pop that leaves the hidden fragment. The page
        // refreshes only when a ProductFragment is found under FRAGMENT_TAG.
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
            if (fragment != null && fragment is ProductFragment) {
                viewModel.refreshPage()
            }
        }
        // Added without a back stack entry, so pressing back here leaves the activity. A recreated
        // activity gets its fragment back from the fragment manager.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.frame, ProductFragment.createInstance(), FRAGMENT_TAG)
                .commit()
        }
    }

    private lateinit var activityResultDelegate: ActivityResultDelegate
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultDelegate.performActivityResult(
            this@ProductActivity,
            requestCode,
            resultCode,
            data
        )
    }

    /**
     * Uses replace with addToBackStack, so back pops the hidden fragment and returns the product
     * fragment. That pop fires the back stack listener, which then refreshes the page.
     */
    override fun showHiddenView() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, HiddenFragment.createInstance(), HIDDEN_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val FRAGMENT_TAG = "product_fragment"
        private const val HIDDEN_FRAGMENT_TAG = "hidden_fragment"
    }
}
