package kr.co.sysavan.pinkfongid.membership.ui.delegate

/** Shows a product page's messages, errors and dialogs as its view model sends them. */
internal interface MembershipActivityLiveDataHelper {
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}

internal class ActivityLiveDataDelegate(helper: MembershipActivityLiveDataHelper) : MembershipActivityLiveDataHelper by helper
