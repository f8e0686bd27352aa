/*
 * Connects a login activity result back to the product view model. `init` registers an observer on
 * `purchaseAfterLogin`. When it fires, the observer saves the product id and starts a login with
 * the `LoginAndPurchase` request code. The host later passes its activity result to
 * `performActivityResult`, which picks a handler by request code. On success, a plain login syncs,
 * while a login-and-purchase resumes the saved purchase. On failure, the user's error message is
 * shown unless they cancelled.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class ActivityResultHelperImpl(
    private val viewModel: ProductViewModel<*>
) : ActivityResultHelper {

    /**
     * Holds a product id only between the `purchaseAfterLogin` observer and a successful
     * `LoginAndPurchase` result. It stays null if the product's `inApp` is null.
     */
    override var productForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        // The observer is bound to the activity's lifecycle. Calling `init` again adds a second
        // observer, so one emission would start two logins.
        viewModel.purchaseAfterLogin.observe(activity, { product: Product ->
            productForLoginAfterPurchase = product.inApp?.product
            viewModel.login(activity, RequestCode.LoginAndPurchase.code)
        })
    }

    override fun performActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Request codes other than `Login` and `LoginAndPurchase` fall through with no effect.
        when (requestCode) {
            RequestCode.Login.code -> handleLogin(activity, resultCode, data)
            RequestCode.LoginAndPurchase.code -> handleLoginAndPurchase(
                activity,
                resultCode,
                data
            )
        }
    }

    private fun handleLogin(
        activity: Activity,
        resultCode: Int,
        data: Intent?
    ) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        when {
            result.isSuccess -> {
                viewModel.sync()
            }
            else -> {
                // A user cancellation stays silent. Other failures toast only when the result
                // carries a user-facing message.
                if (!result.isAuthCancelled) {
                    result.errorMessageForUser?.let { activity.toast(it) }
                }
            }
        }
    }

    private fun handleLoginAndPurchase(
        activity: Activity,
        resultCode: Int,
        data: Intent?
    ) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        when {
            result.isSuccess -> {
                // The id is cleared right after use, so a later successful result does not buy
                // again. If no id was saved, the success falls back to a plain `sync`, as in
                // `handleLogin`.
                productForLoginAfterPurchase?.let {
                    viewModel.refreshAndPurchase(it)
                    productForLoginAfterPurchase = null
                } ?: viewModel.sync()
            }
            else -> {
                if (!result.isAuthCancelled) {
                    result.errorMessageForUser?.let { activity.toast(it) }
                }
            }
        }
    }
}
