/*
 * Turns the view model's `LiveData` streams into feedback in a `FragmentActivity`: toasts for
 * messages, state dialogs for errors, and purchase dialogs whose choices call back into the view
 * model. Each `observe` method registers one lifecycle-bound observer, so calling one twice
 * doubles its output. Choices in the purchasable dialog lead to `handlePurchase` or
 * `handlePurchaseWithLogin`. Both toast a generic error for a null product. `handlePurchase`
 * builds a market-specific request and starts it only after `KidsLock` succeeds. Retry choices in
 * error dialogs run `sync` again.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity
import kotlin.NotImplementedError
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class MembershipActivityLiveDataHelperImpl<T : Product>(
    private val activity: FragmentActivity,
    private val viewModel: ProductViewModel<T>
) : MembershipActivityLiveDataHelper {

    override fun observeMessage() {
        viewModel.message.observe(activity, { message ->
            activity.toast(message)
        })
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity, { resId ->
            activity.toast(resId)
        })
    }

    override fun observeRestoreError() {
        viewModel.restoreError.observe(activity, { pair ->
            val (state, resId) = pair
            // The dialog shows the pair's state. Choosing Retry passes the pair's second value
            // back into `sync`, and any other choice does nothing.
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    context = activity,
                    state = state
                ) { case ->
                    if (case == StateDialogFactory.Case.Retry) {
                        viewModel.sync(resId)
                    }
                }
            )
        })
    }

    override fun observeRetry() {
        // The emitted value is ignored. The `RetryOver` dialog has no callback, so it offers no
        // further retry.
        viewModel.retryOver.observe(activity, {
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    context = activity,
                    state = State.RetryOver
                )
            )
        })
    }

    override fun observeError() {
        viewModel.error.observe(activity, { state ->

            when {
                // Only HTTP errors and `UnknownError` get a dialog with Retry. That retry always
                // calls `sync(1)`, unlike `observeRestoreError`, which reuses the value from its
                // pair.
                state.isHttpError || state == State.UnknownError -> StateDialogFactory.show(
                    StateDialogFactory.Params(
                        context = activity,
                        state = state
                    ) { case ->
                        if (case == StateDialogFactory.Case.Retry) {
                            viewModel.sync(1)
                        }
                    }
                )
                state == State.InvalidItem -> activity.toast(
                    activity.getString(R.string.membership_item_unavailable)
                )
                state == State.GoogleBillingUnavailable -> activity.toast(
                    activity.getString(R.string.membership_googleplay_disconnected)
                )
                state == State.AmazonBillingFailed -> activity.toast(
                    activity.getString(R.string.amazon_billing_failed)
                )
                // A purchase the user cancelled is deliberately silent.
                state == State.PurchaseUserCanceled -> { /* Do nothing */
                }
                else -> {
                    // Any state not matched above lands here. In test mode the toast names the raw
                    // state, and otherwise it shows the generic unknown-error string.
                    activity.toast(
                        if (MembershipManager.isTest)
                            "Handle purchase Error $state"
                        else
                            activity.getString(R.string.membership_unknown_error)
                    )
                }
            }
        })
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity, { product ->
            PurchasableDialogFactory.show(
                PurchasableDialogFactory.Params(
                    context = activity,
                    product = product
                ) { data ->
                    when (data.case) {
                        PurchasableDialogFactory.Case.Purchase -> handlePurchase(data.product)
                        // Other dialog cases close without any action.
                        PurchasableDialogFactory.Case.LoginWhenPurchase -> handlePurchaseWithLogin(data.product)
                        else -> {
                        }
                    }
                }
            )
        })
    }

    private fun handlePurchase(product: Product?) {
        when (product) {
            null -> {
                activity.toast(
                    if (MembershipManager.isTest)
                        "Product Null When Purchase"
                    else
                        activity.getString(R.string.membership_unknown_error)
                )
            }
            else -> {
                // A market other than Google Play or Amazon throws `NotImplementedError` instead
                // of producing a request.
                val purchaseRequest = when (Market.current) {
                    Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(activity, product)
                    Market.AMAZON -> PurchaseRequest.Amazon.create(product)
                    else -> throw NotImplementedError()
                } ?: run {
                    // If `create` returns null, the user gets a toast and the purchase stops
                    // before `KidsLock` is shown.
                    activity.toast(R.string.membership_unknown_error)
                    return
                }
                // The purchase runs only from `KidsLock`'s `onSuccess`. Dismissing the lock leaves
                // the request unused.
                KidsLock(activity, onSuccess = { viewModel.purchase(purchaseRequest) }).show()
            }
        }
    }

    private fun handlePurchaseWithLogin(product: Product?) {
        // Unlike `handlePurchase`, this path has no `KidsLock` gate. The non-null product goes
        // straight to the view model's `loginAndPurchase`.
        when (product) {
            null -> {
                activity.toast(
                    if (MembershipManager.isTest)
                        "Product Null When Purchase"
                    else
                        activity.getString(R.string.membership_unknown_error)
                )
            }
            else -> viewModel.loginAndPurchase(product)
        }
    }

    override fun observeUnPurchasableDialog() {
        viewModel.unPurchasableDialog.observe(activity, { product ->
            UnPurchasableDialogFactory.show(
                UnPurchasableDialogFactory.Params(
                    context = activity,
                    product = product
                ) { case ->
                    when (case) {
                        // Login from this dialog uses the plain `Login` request code.
                        // `ActivityResultHelperImpl` therefore only syncs after it and never
                        // resumes a purchase.
                        UnPurchasableDialogFactory.Case.Login -> viewModel.login(
                            activity,
                            RequestCode.Login.code
                        )
                        else -> {
                        }
                    }
                }
            )
        })
    }
}
