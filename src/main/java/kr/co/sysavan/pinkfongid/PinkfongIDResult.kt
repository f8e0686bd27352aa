/*
 * Pairs a success flag with an optional error, turning an empty user message into null.
 */
package kr.co.sysavan.pinkfongid

open class PinkfongIDResult(val isSuccess: Boolean, val error: PinkfongIDError?) {
    val errorMessageForUser: String?
        get() {
            return error?.errorMessageForUser?.ifEmpty { null }
        }
}
