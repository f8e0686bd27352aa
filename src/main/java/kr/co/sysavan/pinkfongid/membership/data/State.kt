package kr.co.sysavan.pinkfongid.membership.data

/**
 * Why a membership call did not succeed. [code] is what the game receives.
 */
enum class State(val code: Int) {
    HttpBadRequest(400),
    HttpRequestUnauthorized(401),
    HttpRequestTimeout(408),
    ServerError(500),
    NotConnectedToInternet(1000),
    RetryOver(1001),
    UnknownError(1002),
    InvalidItem(2000),
    GoogleBillingUnavailable(2001),
    AmazonBillingFailed(2002),
    PurchaseUserCanceled(2003),
    PurchaseUnavailable(2004);

    val isHttpError: Boolean
        get() = this == HttpBadRequest || this == HttpRequestUnauthorized || this == HttpRequestTimeout || this == ServerError
}
