/*
 * Shows a frameless dialog with the info popup layout; its only action, the OK button, dismisses
 * it.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kr.co.sysavan.pinkfongid.membership.R

/** The popup about the differences between the products: an image and its OK button. */
class MembershipInfoPopupDialogFragment : DialogFragment() {

    companion object {
        /**
         * Takes no arguments, so a fragment rebuilt by the system needs nothing restored.
         */
        fun createInstance(): DialogFragment = MembershipInfoPopupDialogFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the frameless style takes effect.
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_popup_dialog_for_interactive, container, false).also { view ->
            view.findViewById<View>(R.id.item_info_ok).setOnClickListener { dismiss() }
        }
}
