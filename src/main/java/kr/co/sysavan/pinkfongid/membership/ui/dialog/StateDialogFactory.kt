/*
 * Maps a membership request State to an error dialog or a toast, and reports the button choice
 * through an optional callback. HTTP and server failures, and any unlisted state, get a
 * Close/Retry dialog. The no-connection and retry-limit states get a single Confirm button.
 * UnknownError gets only a toast. Each dialog is non-cancelable and calls the callback, if one is
 * given, before dismissing.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {
    override fun show(params: Params) {
        // In test builds the state name is toasted first and the normal handling below still runs.
        // So testers see both the toast and the dialog, or two toasts for UnknownError.
        if (MembershipManager.isTest) toast(
            params.context,
            params.state.toString()
        )

        when (params.state) {
            // These four failures share one dialog whose Retry lets the caller repeat the request.
            kr.co.sysavan.pinkfongid.membership.data.State.HttpBadRequest,
            kr.co.sysavan.pinkfongid.membership.data.State.HttpRequestUnauthorized,
            kr.co.sysavan.pinkfongid.membership.data.State.HttpRequestTimeout,
            kr.co.sysavan.pinkfongid.membership.data.State.ServerError -> createServerErrorDialog(params)

            // 네트워크 근본적인 불통
            kr.co.sysavan.pinkfongid.membership.data.State.NotConnectedToInternet -> createUnknownHostDialog(params)

            // 재시도 회수 초과
            kr.co.sysavan.pinkfongid.membership.data.State.RetryOver -> createRetryOverDialog(params)

            // Shows a toast only: there is no dialog and no callback, so a caller waiting for a
            // Case receives none.
            kr.co.sysavan.pinkfongid.membership.data.State.UnknownError -> toast(
                context = params.context,
                message = if (MembershipManager.isTest) {
                    "State dialog error. ${params.state}"
                } else {
                    getString(params.context, R.string.membership_http_server_error)
                }
            )

            else -> createEtcErrorDialog(params)
        }
    }

    private fun createServerErrorDialog(params: StateDialogFactory.Params) {
        // callback is optional. When it is null, the buttons only dismiss the dialog.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(StateDialogFactory.Case.Cancel)

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(StateDialogFactory.Case.Retry)

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * The only button, Confirm, is set as the negative button, and there is no Retry.
     */
    private fun createUnknownHostDialog(params: StateDialogFactory.Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(StateDialogFactory.Case.Confirm)

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    private fun createRetryOverDialog(params: StateDialogFactory.Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(StateDialogFactory.Case.Confirm)

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * This catch-all is used for any state not matched above. It has the server dialog's
     * Close/Retry results but a generic message.
     */
    private fun createEtcErrorDialog(params: StateDialogFactory.Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(StateDialogFactory.Case.Cancel)

                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(StateDialogFactory.Case.Retry)

                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    data class Params(
        val context: Context,
        val state: kr.co.sysavan.pinkfongid.membership.data.State,
        val callback: ((StateDialogFactory.Case) -> Unit)? = null
    ) : DialogFactory.Params

    /**
     * Confirm comes only from the single-button dialogs, and Cancel and Retry come only from the
     * two-button ones.
     */
    enum class Case {
        Confirm,
        Cancel,
        Retry
    }
}
