package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The owned items of the account in [headers], or of the guest with [rgToken]. */
data class OwnedItemRequest(val headers: Headers, val rgToken: String? = null) : Request
