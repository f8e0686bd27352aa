/*
 * Declares a single-method callback that hands an SSUDID string to its implementer.
 */
package kr.co.sysavan.sscore

interface SSUDIDCallback {
  /**
   * Kotlin's type makes the argument non-null.
   */
  fun onSSUDIDReceived(ssudid: String)
}
