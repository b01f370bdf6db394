/*
 * Builds a TLS context whose trust manager accepts a server chain that the platform's default
 * roots accept, or else one that the bundled ISRG root accepts, and makes it the process-wide
 * default for both SSLContext and HttpsURLConnection. install reads the certificate from raw
 * resources through CineMatecaApp.instance, so it must run after the application object exists.
 * Once it has succeeded, later calls do nothing.
 */
package com.privobex.tv.utils

import android.util.Log
import com.privobex.tv.CineMatecaApp
import com.privobex.tv.R
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts the ISRG Root X1 certificate (Let's Encrypt) besides the system's roots, for devices whose
 * store lacks it: the default SSLContext checks the system roots first and then this one.
 */
object IsrgRootTrustProvider {

    private const val TAG = "IsrgRootTrustProvider"

    /**
     * Set only after every step has succeeded, so a failed attempt leaves the next call free to
     * try again.
     */
    @Volatile
    private var installed = false

    fun install() {
        if (installed) return
        try {
            val certificate = CineMatecaApp.instance.resources.openRawResource(R.raw.isrg_root_x1).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
            val isrgStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("isrg_root_x1", certificate)
            }
            // A null store makes the factory use the platform's default roots.
            val system = trustManager(null)
            val isrg = trustManager(isrgStore)
            val combined = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                    system.checkClientTrusted(chain, authType)

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    try {
                        system.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        isrg.checkServerTrusted(chain, authType)
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    system.acceptedIssuers + isrg.acceptedIssuers
            }
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(combined), null)
            SSLContext.setDefault(context)
            // HttpsURLConnection keeps its own default factory, so it is set separately from
            // SSLContext's default.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            installed = true
        } catch (e: Exception) {
            // Any failure is only logged, and the platform defaults stay in place.
            Log.e(TAG, "Could not install the ISRG root: ${e.message}", e)
        }
    }

    private fun trustManager(store: KeyStore?): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(store)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
