/*
 * Picks and shows the message that explains why a product cannot be bought. show branches on the
 * Product subtype to handlePtv or handleInteractive, which test the product's status flags in a
 * fixed order where the first true flag wins. Most branches build a non-cancelable AlertDialog
 * whose buttons report a Case through params.callback and then dismiss. The object keeps no state
 * between calls, so everything a dialog needs comes from the Params passed to show.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {

    /**
     * The when is the expression body and has no else, so it must cover every Product subtype; a
     * new subtype needs a branch here before this compiles.
     */
    override fun show(params: Params) = when (params.product) {
        is Product.Ptv -> handlePtv(params)
        is Product.Interactive -> handleInteractive(params)
    }

    private fun handlePtv(params: Params) {
        // require smart-casts params.product to Product.Ptv for the rest of the method and throws
        // IllegalArgumentException if another subtype arrives.
        require(params.product is Product.Ptv)
        // Runs once per call, before any dialog is chosen, with only the context.
        params.product.debugForPopup(params.context)
        // Branch order is the priority: a product that is both on scheduled sale and subscribed
        // from another store gets only the scheduled-sale message. There is no else, so if no flag
        // is true nothing is shown and the callback never fires.
        when {
            params.product.isScheduledSale -> createScheduledSaleDialog(params)
            params.product.isReadyForDownUpGrade -> createReadyForDownUpGradeDialog(params)
            params.product.isReadyForDownUpGradeFromOtherStore -> createReadyForDownUpGradeOtherStoreDialog(params)
            // Shares its message with the isAlreadySubsSubscribed branch at the end.
            params.product.isSubscribedFromOtherStores -> createCommonSubscribedDialog(params)
            params.product.isNotSupportedCountry -> createNotSupportedCountry(params)
            // The login-required variant is tested before the plain other-pid case, so when both
            // flags hold the user is offered a login button.
            params.product.isSubscribedSubsTotalByOtherPidAndRequireLogin -> createSubscribedSubsByOtherPidAndRequireLogin(
                params
            )
            params.product.isSubscribedTotalSubsByOtherPid -> createSubscribedSubsByOtherPid(params)
            params.product.isSubscribedPtvSubsByOtherPidAndRequireLogin -> createSubscribedPtvSubsByOtherPidAndRequireLogin(
                params
            )
            // Reuses the same dialog as the total-subscription other-pid case above.
            params.product.isSubscribedPtvSubsByOtherPid -> createSubscribedSubsByOtherPid(
                params
            )
            params.product.isAlreadySubsSubscribed -> createCommonSubscribedDialog(params)
        }
    }

    private fun handleInteractive(
        params: Params,
    ) {
        // Same smart cast and failure rule as in handlePtv, for Product.Interactive.
        require(params.product is Product.Interactive)
        // Unlike the Ptv path, the interactive path passes its subscription and binding flags to
        // debugForPopup explicitly.
        params.product.debugForPopup(
            context = params.context,
            isSubscribed = params.product.isSubscribed,
            isBindingOtherId = params.product.isBindingTotalSubsByOtherId,
            isBindingCurrentId = params.product.isBindingTotalSubsByCurrentId,
            hasOwnerUID = params.product.hasOwnerUID,
        )
        // Order differs from handlePtv: other-store, already-subscribed and other-store
        // down/up-grade checks come before scheduled sale. All three show the common subscribed
        // message, whereas Ptv has a separate other-store down/up-grade dialog.
        when {
            params.product.isSubscribedFromOtherStores -> createCommonSubscribedDialog(params)
            params.product.isAlreadySubscribed -> createCommonSubscribedDialog(params)
            params.product.isReadyForDownUpGradeFromOtherStore -> createCommonSubscribedDialog(params)
            params.product.isScheduledSale -> createScheduledSaleDialog(params)
            params.product.isReadyForDownUpGrade -> createReadyForDownUpGradeDialog(params)
            params.product.isNotSupportedCountry -> createNotSupportedCountry(params)
            // Here the plain other-pid check precedes its login-required variant, the reverse of
            // the Ptv order, so a product with both flags gets the confirm-only dialog.
            params.product.isSubscribedTotalSubsByOtherPid -> createSubscribedSubsByOtherPid(params)
            params.product.isSubscribedSubsTotalByCurrentPidAndRequireLogin -> createSubscribedSubsByCurrentPidAndRequireLogin(
                params
            )
            params.product.isSubscribedSubsTotalByOtherPidAndRequireLogin -> createSubscribedSubsByOtherPidAndRequireLogin(
                params
            )
            params.product.isPurchasedNcItemByOtherPidAndRequireLogin -> createPurchasedItemByOtherPidAndRequireLogin(
                params
            )
            params.product.isAlreadyPurchased -> createAlreadyPurchased(params)
            // Delegates to a login popup on the activity rather than building an AlertDialog.
            params.product.isSubscribedSubsRequireLogin -> createSubscribedSubsRequireLogin(params)
            params.product.isUnSubscribedSubsRequireLogin -> createUnSubscribedRequireLogin(params)
            else -> params.context.toast(
                text = if (MembershipManager.isTest) "구매불가 Dialog error state : ${params.product.status}"
                else getString(params.context, R.string.membership_item_unavailable)
            )
        }
    }

    /**
     * Template for the confirm-only dialogs below: one negative button that reports Case.Confirm.
     * setCancelable(false) blocks back-press and outside-touch dismissal, so the dialog closes
     * only through its button and the callback always fires.
     */
    private fun createCommonSubscribedDialog(params: Params): Unit = AlertDialog.Builder(params.context)
        .setMessage(R.string.common_subscribed_text)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            // The callback runs before dismiss, so the caller reacts while the dialog is still
            // attached.
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createScheduledSaleDialog(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.scheduled_for_sale)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createReadyForDownUpGradeDialog(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.ready_for_down_up_grade)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createReadyForDownUpGradeOtherStoreDialog(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.ready_for_down_up_grade_other_store)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createNotSupportedCountry(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.not_supported_country)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createSubscribedSubsByOtherPid(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.subscribed_subs_by_other_pid)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    /**
     * Two-button form: cancel reports Case.Confirm (there is no separate cancel case) and the
     * login button reports Case.Login.
     */
    private fun createSubscribedSubsByCurrentPidAndRequireLogin(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.subscribed_subs_by_current_pid_and_require_login)
        .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
            params.callback(Case.Login)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createSubscribedSubsByOtherPidAndRequireLogin(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.subscribed_subs_by_other_pid_and_require_login)
        .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
            params.callback(Case.Login)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    /**
     * Despite the login in its message resource, this dialog has only a confirm button, so the
     * callback receives only Case.Confirm.
     */
    private fun createPurchasedItemByOtherPidAndRequireLogin(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.purchased_nc_item_by_other_pid_and_require_login)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createAlreadyPurchased(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.already_purchased)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    /**
     * Same two-button layout as the other login-required dialogs, with the Ptv-specific message.
     */
    private fun createSubscribedPtvSubsByOtherPidAndRequireLogin(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login)
        .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
            params.callback(Case.Login)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    private fun createSubscribedTotalSubsByCurrentPid(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.subscribed_total_subs_by_current_pid)
        .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    /**
     * Used for isUnSubscribedSubsRequireLogin; cancel maps to Confirm and login to Login as in the
     * other two-button dialogs.
     */
    private fun createUnSubscribedRequireLogin(params: Params) = AlertDialog
        .Builder(params.context)
        .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
        .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
            params.callback(Case.Confirm)
            dialog.dismiss()
        }
        .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
            params.callback(Case.Login)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
        .showAndHideSystemUI()

    /**
     * Casts the context to ProductActivity, which throws ClassCastException for any other context,
     * and never invokes params.callback.
     */
    private fun createSubscribedSubsRequireLogin(params: Params) {
        (params.context as ProductActivity).showMembershipLoginPopupView(true)
    }

    /**
     * Confirm is reported by both the confirm and the cancel buttons; Login only by a login
     * button.
     */
    enum class Case { Confirm, Login, }

    /**
     * Bundles the context used to build dialogs and toasts, the product whose flags choose the
     * branch, and the listener that receives the user's choice.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (Case) -> Unit,
    ) : DialogFactory.Params
}
