package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

/** The owned items, the guest's rg token and the last receipts' hash, kept between runs. */
interface MembershipCache {
    fun getOwnedItems(): List<OwnedItem>?
    fun setOwnedItems(value: List<OwnedItem>?)
    fun getRgToken(): String?
    fun setRgToken(value: String?)
    fun getTokenHash(): String?
    fun setTokenHash(value: String?)
    fun isRegister(tokenHash: String): Boolean
    fun getOfflineExpiresDate(): Long
    fun setOfflineExpiresDate(value: Long)
    fun clear()
}
