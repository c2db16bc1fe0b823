/*
 * Implements X509TrustManager with empty client and server checks, so neither check ever throws,
 * and getAcceptedIssuers returns null instead of an issuer array.
 */
package z9.drivers.externalsync.cap

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Trust manager that accepts every certificate.
 */
class CapExternalSyncDriverInvokeCapTrustAllClosure internal constructor() : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return null
    }

}
