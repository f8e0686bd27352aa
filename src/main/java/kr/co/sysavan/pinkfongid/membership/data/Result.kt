package kr.co.sysavan.pinkfongid.membership.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.TimeoutCancellationException
import retrofit2.HttpException

/**
 * The outcome of a membership call: data, or the [State] that stopped it.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T, val state: State? = null) : Result<T>()

    data class Error(val error: State) : Result<Nothing>()

    companion object {
        fun <T> success(data: T): Result<T> = Success(data)

        fun error(state: State): Result<Nothing> = Error(state)

        /** Network failures and HTTP status codes become their [State]; anything else is unknown. */
        fun asError(e: Exception): Result<Nothing> = Error(
            when (e) {
                is UnknownHostException, is ConnectException -> State.NotConnectedToInternet
                is SocketTimeoutException, is TimeoutCancellationException -> State.HttpRequestTimeout
                is HttpException -> when (e.code()) {
                    400 -> State.HttpBadRequest
                    401, 403 -> State.HttpRequestUnauthorized
                    408 -> State.HttpRequestTimeout
                    in 500..599 -> State.ServerError
                    else -> State.UnknownError
                }
                else -> State.UnknownError
            }
        )
    }
}
