/*
 * Carries a pending purchase across a login. The helper holds the product to buy once login
 * returns, and ActivityResultDelegate saves that value in the instance state and restores it
 * before init. Activity results are forwarded unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** The login a product page starts, and the purchase waiting for it. */
internal interface ActivityResultHelper {
    var productForLoginAfterPurchase: String?
    fun init(activity: FragmentActivity)
    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

/** Keeps the waiting purchase across the activity's recreation. */
internal class ActivityResultDelegate(private val helper: ActivityResultHelper) {
    fun init(activity: FragmentActivity, savedInstanceState: Bundle?) {
        // A missing key keeps the helper's current value.
        savedInstanceState?.getString(KEY_PRODUCT)?.let { helper.productForLoginAfterPurchase = it }
        helper.init(activity)
    }

    fun saveInstanceState(outState: Bundle) {
        // A null value reads back as null, so nothing is restored.
        outState.putString(KEY_PRODUCT, helper.productForLoginAfterPurchase)
    }

    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        helper.performActivityResult(activity, requestCode, resultCode, data)

    private companion object {
        const val KEY_PRODUCT = "product_for_login_after_purchase"
    }
}
