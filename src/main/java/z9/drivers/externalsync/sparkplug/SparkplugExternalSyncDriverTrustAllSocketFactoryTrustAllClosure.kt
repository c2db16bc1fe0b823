package z9.drivers.externalsync.sparkplug

import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Trusts every broker certificate (ignoreSslErrors). Extended, so that the JDK does not add its host name check
 * around it either.
 */
class SparkplugExternalSyncDriverTrustAllSocketFactoryTrustAllClosure internal constructor() : X509ExtendedTrustManager() {
  override fun getAcceptedIssuers(): Array<X509Certificate>? {
    return null
  }//end getAcceptedIssuers()

  override fun checkClientTrusted(certs: Array<X509Certificate>?, authType: String?) {
  }//end checkClientTrusted()

  override fun checkServerTrusted(certs: Array<X509Certificate>?, authType: String?) {
  }//end checkServerTrusted()

  override fun checkClientTrusted(certs: Array<X509Certificate>?, authType: String?, socket: Socket?) {
  }//end checkClientTrusted()

  override fun checkServerTrusted(certs: Array<X509Certificate>?, authType: String?, socket: Socket?) {
  }//end checkServerTrusted()

  override fun checkClientTrusted(certs: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {
  }//end checkClientTrusted()

  override fun checkServerTrusted(certs: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {
  }//end checkServerTrusted()
}//end SparkplugExternalSyncDriverTrustAllSocketFactoryTrustAllClosure{}
