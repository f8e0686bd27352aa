/*
 * Shows a frameless two-button login dialog that shares ProductViewModelImpl with its activity.
 * The image is picked from the view model's login popups once, when the view is built. The first
 * button only dismisses; the second starts login with RequestCode.Login.code and then dismisses.
 * Any dismissal calls hideLoginPopup on the view model.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.RequestCode

/**
 * Asks a guest to log in: after a purchase, to keep it ([isBenefit] false), or for the members'
 * benefits. Its image is the page's login popup, else the built-in one.
 */
class MembershipLoginPopupDialogFragment : DialogFragment() {

    companion object {
        private const val ARGUMENTS_KEY_IS_BENEFIT = "isBenefit"

        fun createInstance(isBenefit: Boolean): DialogFragment = MembershipLoginPopupDialogFragment().apply {
            // The flag is kept in arguments, so a fragment rebuilt by the system keeps it.
            arguments = Bundle().apply { putBoolean(ARGUMENTS_KEY_IS_BENEFIT, isBenefit) }
        }
    }

    private val viewModel: ProductViewModelImpl by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_popup_dialog_double_button_for_interactive, container, false).also { view ->
            val popups = viewModel.loginPopups.value
            // Example: isBenefit true picks loginImageUrl and false picks buyImageUrl; with no
            // popups set, image is null.
            val image = if (requireArguments().getBoolean(ARGUMENTS_KEY_IS_BENEFIT)) popups?.loginImageUrl else popups?.buyImageUrl
            // With a null image the placeholder stays, so the built-in popup shows.
            Glide.with(this).load(image?.medium).placeholder(R.drawable.popup_benefit_for_membership)
                .into(view.findViewById<ImageView>(R.id.item_info_popup))
            view.findViewById<View>(R.id.item_info_button_1).setOnClickListener { dismiss() }
            view.findViewById<View>(R.id.item_info_button_2).setOnClickListener {
                viewModel.login(requireActivity(), RequestCode.Login.code)
                dismiss()
            }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for any dismissal, whether from a button or from a cancel.
        viewModel.hideLoginPopup()
    }
}
