package kr.co.sysavan.pinkfongid.membership.data

import java.math.BigInteger
import java.security.MessageDigest

typealias IAPReceipts = List<IAPReceipt>

@Suppress("UNUSED")
fun IAPReceipts.toTokenHash(): String {
  // Sorting makes the hash independent of receipt order.
  val hashTarget = this.map { it.token }.sorted().joinToString("")
  val digest = MessageDigest.getInstance("SHA-512")
  digest.reset()
  digest.update(hashTarget.toByteArray())
  // Zero-pads to 128 hex digits, since BigInteger drops leading zeros.
  return String.format("%0128x", BigInteger(1, digest.digest()))
}
