/*
 * Verifies a signed purchase payload. The static key, Base64 X.509 RSA public-key text, is decoded
 * on each call, and the signature is checked over the data's UTF-8 bytes. Any empty input, or any
 * failure in decoding or verifying, gives false rather than an exception.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature against the app's Play licence key (RSA, SHA1withRSA), which the
 * game sets at start-up.
 */
object Security {
    @JvmField
    var BASE_64_ENCODED_PUBLIC_KEY: String = ""

    fun verifyPurchase(signedData: String, signature: String): Boolean {
        if (signedData.isEmpty() || signature.isEmpty() || BASE_64_ENCODED_PUBLIC_KEY.isEmpty()) return false
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }
}
