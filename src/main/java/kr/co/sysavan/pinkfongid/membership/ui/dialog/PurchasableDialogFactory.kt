/*
 * Shows the purchase-warning dialog that matches a product's purchase flags, and reports the
 * user's choice through a callback. show routes Ptv and Interactive products to their own handler.
 * Each handler runs debugForPopup and then tests the flags in a fixed order to pick one dialog
 * builder. If no flag matches, it shows a toast instead. Every builder makes a non-cancelable
 * AlertDialog whose buttons each pass one ReturnData to params.callback and then dismiss the
 * dialog. Nothing is kept between calls; all input travels in Params.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * The AlertDialog is built on params.context, so that context must be able to show a window, such
 * as an Activity.
 */
object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {
    /**
     * 구매가능여부(purchasable) 다이얼로그를 보여줌.
     */
    override fun show(params: PurchasableDialogFactory.Params) {
        // Routes by product subtype, and each handler checks the type again on its own.
        when (params.product) {
            is kr.co.sysavan.pinkfongid.membership.data.Product.Ptv -> handlePtv(params)
            is kr.co.sysavan.pinkfongid.membership.data.Product.Interactive -> handleInteractive(params)
        }
    }

    private fun handlePtv(params: PurchasableDialogFactory.Params) {
        // A caller passing a non-Ptv product fails here with IllegalArgumentException, before the
        // cast below is reached.
        require(params.product is kr.co.sysavan.pinkfongid.membership.data.Product.Ptv)

        val product = params.product as kr.co.sysavan.pinkfongid.membership.data.Product.Ptv

        // This runs before any branch is chosen, so it also happens when the product ends in the
        // fallback toast.
        product.debugForPopup(params.context)

        // The first true flag wins, so order matters. A product that is both isDifferentMarket and
        // isRequireLoginWhenPurchaseSubs gets the different-market dialog.
        when {
            product.isDifferentMarket -> {
                createDifferentMarketDialog(params)
            }

            product.isMultiSubscribe -> {
                createMultiSubscribedDialog(params)
            }

            product.isRequireLoginWhenPurchaseSubs -> {
                createRequireLoginWhenPurchaseSubsDialog(params)
            }

            // Ptv tests this by-current-pid flag, while the Interactive handler tests differently
            // named flags, so a change to the subscription rules must be made in both handlers.
            product.isSubscribedTotalSubsByCurrentPidButCanPurchase -> {
                createSubscribedSubsButCanPurchaseDialog(params)
            }

            else -> {
                // This is the fallback when no flag is set. Test builds show the raw
                // purchaseStatus, and other builds show a localized unavailable message. No
                // callback is made here, so the caller gets no ReturnData in this case.
                toast(
                    context = params.context,
                    message = if (MembershipManager.isTest) {
                        "구매가능 Dialog error state : ${product.purchaseStatus} Invalid product type!"
                    } else {
                        getString(params.context, R.string.membership_item_unavailable)
                    }
                )
            }
        }
    }

    private fun handleInteractive(params: PurchasableDialogFactory.Params) {
        require(params.product is kr.co.sysavan.pinkfongid.membership.data.Product.Interactive)

        val product = params.product as kr.co.sysavan.pinkfongid.membership.data.Product.Interactive

        // Unlike the Ptv call, this passes the subscription and binding flags along with the
        // context.
        product.debugForPopup(
            context = params.context,
            isSubscribed = (params.product as kr.co.sysavan.pinkfongid.membership.data.Product.Interactive).isSubscribed,
            isBindingOtherId = (params.product as kr.co.sysavan.pinkfongid.membership.data.Product.Interactive).isBindingTotalSubsByOtherId,
            isBindingCurrentId = (params.product as kr.co.sysavan.pinkfongid.membership.data.Product.Interactive).isBindingTotalSubsByCurrentId,
            hasOwnerUID = (params.product as kr.co.sysavan.pinkfongid.membership.data.Product.Interactive).hasOwnerUID
        )

        // As in handlePtv, the first true flag wins. For example, a product that is both
        // isMultiSubscribe and isRequireLoginWhenPurchaseSubs gets the duplicate-subscription
        // dialog, not the login prompt.
        when {
            // 해외인 경우
            product.isDifferentMarket ->
                when {
                    // A different-market Interactive product never gets the different-market
                    // dialog. An NC item goes to the subscribed-but-can-purchase dialog, and a
                    // total-subscription product goes to the duplicate-subscription dialog.
                    // isNcItem is tested first, so a product with both flags takes the NC route.
                    product.isNcItem ->
                        createSubscribedSubsButCanPurchaseDialog(params)

                    product.isTotalSubs -> createMultiSubscribedDialog(params)

                    else -> toast(
                        context = params.context,
                        message = if (MembershipManager.isTest) {
                            "구매가능 Dialog error state : ${product.purchaseStatus} Invalid product type!"
                        } else {
                            // This test-build message adds "Invalid product type!", which the
                            // outer fallback's message does not.
                            getString(params.context, R.string.membership_item_unavailable)
                        }
                    )
                }

            // 정기구독 중복 구매시
            product.isMultiSubscribe -> createMultiSubscribedDialog(params)

            // 정기구독(전체구독) 본인 구독 상태에서 정기구독이 아닌 상품을 구매하려 할 때
            product.isSubscribedTotalSubsButCanPurchase -> createSubscribedSubsButCanPurchaseDialog(
                params
            )

            // 정기구독 타인계정 건을 구매할 때
            product.isSubscribedTotalSubsByOtherPidButCanPurchase -> createSubscribedSubsByOtherPidButCanPurchaseDialog(
                params
            )

            // The login prompts are tested only after the subscription checks above. So a product
            // flagged both for another pid's subscription and for login shows the other-pid
            // dialog.
            product.isRequireLoginWhenPurchaseSubs -> createRequireLoginWhenPurchaseSubsDialog(params)

            product.isUnSubscribedSubsRequireLogin -> createUnSubscribedRequireLogin(params)

            // This is the last flag tested, reached only when every flag above is false.
            product.isPurchasedNcItemByOtherPidButCanPurchase -> createPurchasedNcItemByOtherPidButCanPurchase(
                params
            )

            else -> toast(
                context = params.context,
                message = if (MembershipManager.isTest) {
                    "구매가능 Dialog error state : ${product.purchaseStatus}"
                } else {
                    // As in handlePtv, this fallback shows no dialog and makes no callback.
                    getString(params.context, R.string.membership_item_unavailable)
                }
            )
        }
    }

    // 해외인 경우
    private fun createDifferentMarketDialog(params: PurchasableDialogFactory.Params) {
        // Cancel returns ReturnData with product left null, while Purchase returns params.product
        // so the caller knows which product to buy. Each button calls the callback before
        // dismissing.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.different_market)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                // setCancelable(false) below stops a back press or an outside touch from closing
                // the dialog, so the user can only leave through a button, and each button sends a
                // callback.
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Purchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 정기구독 중복 구매시
    private fun createMultiSubscribedDialog(params: PurchasableDialogFactory.Params) {
        // This has the same buttons and results as the different-market dialog; only the message
        // differs.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.duplicate_subscribe)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Purchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 본인 구독 상태에서 정기구독이 아닌 상품을 구매하려 할 때
    private fun createSubscribedSubsButCanPurchaseDialog(params: PurchasableDialogFactory.Params) {
        // The negative button uses the plain cancel label, unlike the cancel-purchase label of the
        // two dialogs above. The Cancel/Purchase results are the same.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Purchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 타인계정 구독 건을 구매시
    private fun createSubscribedSubsByOtherPidButCanPurchaseDialog(params: PurchasableDialogFactory.Params) {
        // This has the same Cancel/Purchase results as the dialog above, with the other-pid
        // message.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Purchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 비로그인 상태에서 본인계정 or 타인계정 구매시
    private fun createRequireLoginWhenPurchaseSubsDialog(params: PurchasableDialogFactory.Params) {
        // The positive button returns LoginWhenPurchase with the product, so the caller knows
        // which product the login is for.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.require_login_when_purchase_subs)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.LoginWhenPurchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 비로그인 상태에서 정기구독이 아닌 상품 구매시
    private fun createUnSubscribedRequireLogin(params: PurchasableDialogFactory.Params) {
        // This has the same Cancel/LoginWhenPurchase results as the login dialog above; only the
        // message differs.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.LoginWhenPurchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // NC item을 타인계정으로 구매시
    private fun createPurchasedNcItemByOtherPidButCanPurchase(params: PurchasableDialogFactory.Params) {
        // The positive button returns Purchase with the product, and the negative button returns
        // Cancel without one.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Cancel))

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(PurchasableDialogFactory.ReturnData(case = PurchasableDialogFactory.Case.Purchase, product = params.product))

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Holds the context that hosts the dialog, the product whose flags select it, and a required
     * callback that receives the button choice.
     */
    data class Params(
        val context: Context,
        val product: kr.co.sysavan.pinkfongid.membership.data.Product,
        val callback: (ReturnData) -> Unit
    ) : DialogFactory.Params

    /**
     * product is set only for Purchase and LoginWhenPurchase results. Cancel results leave it
     * null.
     */
    data class ReturnData(
        val case: PurchasableDialogFactory.Case,
        val product: kr.co.sysavan.pinkfongid.membership.data.Product? = null
    )

    /**
     * Purchase and LoginWhenPurchase come from positive buttons, and Cancel comes from every
     * negative button.
     */
    enum class Case {
        Cancel,
        Purchase,
        LoginWhenPurchase          // 비로그인 상태에서 구매시
    }
}
