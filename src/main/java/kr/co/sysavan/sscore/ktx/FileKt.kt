package kr.co.sysavan.sscore.ktx

import java.io.File
import java.security.MessageDigest

/**
 * @return the file's text, or null when it is missing or cannot be read
 */
fun File.readTextSafe(): String? = runCatching { readText() }.getOrNull()

/**
 * @return the MD5 of the file's contents in lowercase hex
 */
fun File.calcMD5(): String {
    val digest = MessageDigest.getInstance("MD5")
    inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
