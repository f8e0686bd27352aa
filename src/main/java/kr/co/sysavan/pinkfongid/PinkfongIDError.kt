/*
 * Normalizes any Throwable into one of four PinkfongIDError subclasses. Each one keeps the
 * original as its cause and reuses its message. AppAuth exceptions are sorted by equality against
 * AppAuth's predefined error constants. IOExceptions become NetworkError, and everything else
 * becomes EtcError. errorMessageForUser builds the text shown to users from each subclass's
 * localized message.
 */
package kr.co.sysavan.pinkfongid

import java.io.IOException

import kr.co.sysavan.sscore.SSShared

import net.openid.appauth.AuthorizationException

abstract class PinkfongIDError private constructor(thr: Throwable) : Exception(thr.message, thr) {
    companion object {
        fun from(thr: Throwable): PinkfongIDError {
            return when {
                // An existing PinkfongIDError is returned unchanged, so normalizing twice never
                // nests wrappers.
                thr is PinkfongIDError -> {
                    thr
                }
                thr is AuthorizationException -> {
                    // Any AuthorizationException not in these lists, including other AppAuth
                    // network-type errors, falls to EtcError.
                    when (thr) {
                        AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW,
                        AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW -> AuthCancelled(thr)

                        AuthorizationException.GeneralErrors.NETWORK_ERROR -> NetworkError(thr)

                        AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR,
                        AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE -> ServerError(thr)

                        else -> EtcError(thr)
                    }
                }
                thr is IOException -> {
                    NetworkError(thr)
                }
                else -> {
                    EtcError(thr)
                }
            }
        }
    }

    /**
     * Only NetworkError and ServerError override this, so AuthCancelled and EtcError always give
     * an empty user message.
     */
    protected open val localizedErrorMessage: String = ""

    val errorMessageForUser: String
        get() {
            // With no localized text, even an AppAuth code is not shown.
            if (localizedErrorMessage.isEmpty()) {
                return ""
            }
            val authErr = cause as? AuthorizationException
            if (authErr != null) {
                // For example, a ServerError wrapping an AppAuth error with code 2 yields its
                // localized text followed by a new line and "ErrorCode: 2".
                return localizedErrorMessage + "\nErrorCode: ${authErr.code}"
            }
            return localizedErrorMessage
        }

    class AuthCancelled(thr: Throwable) : PinkfongIDError(thr)

    class NetworkError(thr: Throwable) : PinkfongIDError(thr) {
        override val localizedErrorMessage: String
            get() = SSShared.appctx.getString(R.string.pid_network_error)
    }

    class ServerError(thr: Throwable) : PinkfongIDError(thr) {
        override val localizedErrorMessage: String
            get() = SSShared.appctx.getString(R.string.pid_server_error)
    }

    class EtcError(thr: Throwable) : PinkfongIDError(thr)
}
