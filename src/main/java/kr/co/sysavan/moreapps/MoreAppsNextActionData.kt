package kr.co.sysavan.moreapps

import android.os.Bundle

/**
 * What the more-apps page asked for when it closed: the key-values it passed to closePage, a
 * plain string arriving under "action".
 */
class MoreAppsNextActionData(private val keyvalues: Bundle) {

    fun getKeyvalues(): Bundle = keyvalues

    fun isOpenMembershipPageAction(): Boolean = keyvalues.getString("action") == ACTION_OPEN_MEMBERSHIP_PAGE

    companion object {
        const val ACTION_OPEN_MEMBERSHIP_PAGE = "open_membership_page"
    }
}
