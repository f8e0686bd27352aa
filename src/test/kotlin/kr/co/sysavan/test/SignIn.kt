package kr.co.sysavan.test

import java.io.File
import java.security.KeyStore
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import stubs.servers.SignInServer

/**
 * Starts the sign-in stand-in with a certificate for 127.0.0.1 that this JVM's TLS clients
 * (AppAuth's HttpsURLConnection and OkHttp) trust through the default trust store. Call it
 * before the first TLS connection of the JVM.
 */
fun startSignInServer(): SignInServer {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
    KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("sign-in", certificate.certificate)
        trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
    }
    System.setProperty("javax.net.ssl.trustStore", trustStore.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
    return SignInServer(serverCertificates.sslContext())
}
