package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The store's receipts, posted to the membership server for the owned items they give. */
data class ReceiptRequest(val headers: Headers, val receipts: IAPReceipts, val isLoggedIn: Boolean) : Request
