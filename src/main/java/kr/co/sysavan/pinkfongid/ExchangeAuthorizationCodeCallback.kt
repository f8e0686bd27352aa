/*
 * Adapts the AppAuth token-request callback to a suspended coroutine, resuming the continuation
 * with the response and the exception as one pair.
 */
package kr.co.sysavan.pinkfongid

import kotlin.Pair
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

internal class ExchangeAuthorizationCodeCallback(
    private val cont: Continuation<Pair<TokenResponse?, AuthorizationException?>>
) : AuthorizationService.TokenResponseCallback {
    override fun onTokenRequestCompleted(response: TokenResponse?, e:AuthorizationException?) {
        // A continuation may be resumed only once, so each callback instance must be completed
        // exactly once.
        cont.resume(response to e)
    }
}
