/*
 * Logout outcomes, each paired with integer code 0, 1 or 2.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep

@Keep
enum class LogoutResult(val value: Int) {
  Ok(0), Failure(1), Cancel(2)
}
