/*
 * Implements X509TrustManager with client and server checks that return without throwing, so any
 * presented chain passes, and reports null for accepted issuers.
 */
package z9.drivers.externalsync.splunkhec

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class SplunkHecExternalSyncDriverInvokeHecTrustAllClosure internal constructor() : X509TrustManager {
  override fun getAcceptedIssuers(): Array<X509Certificate>? {
    return null
  }//end getAcceptedIssuers()

  override fun checkClientTrusted(certs: Array<X509Certificate>?, authType: String?) {
  }//end checkClientTrusted()

  override fun checkServerTrusted(certs: Array<X509Certificate>?, authType: String?) {
  }//end checkServerTrusted()
}//end SplunkHecExternalSyncDriverInvokeHecTrustAllClosure{}
