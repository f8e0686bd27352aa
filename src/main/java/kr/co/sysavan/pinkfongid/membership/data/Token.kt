package kr.co.sysavan.pinkfongid.membership.data

/** What a product request carries: the login's access token and the guest's rg token, either may be null. */
data class Token(val accessToken: String?, val rgToken: String?)
