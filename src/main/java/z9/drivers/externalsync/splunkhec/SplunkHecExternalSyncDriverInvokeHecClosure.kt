/*
 * Sends one prepared HEC body as a JSON POST to url, authorized with the sync's token as "Splunk
 * <token>". Each call builds a new CIO client, which use closes after the call. Failures never
 * leave invoke: a non-2xx status is logged as a warning, network errors at info without a stack
 * trace, and other exceptions at info with one.
 */
package z9.drivers.externalsync.splunkhec

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import z9.om.externalsync.SplunkHecExternalSync

// Posts HEC JSON lines with the sync's HEC token and logs failures instead of throwing them.
internal class SplunkHecExternalSyncDriverInvokeHecClosure(
    private val url: String,
    private val driver: SplunkHecExternalSyncDriver,
    private val externalSync: SplunkHecExternalSync,
    private val ignoreSslErrors: Boolean,
    private val hecBody: String,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            HttpClient(CIO) {
                // 5 s to connect; 15 s for the whole request and for any gap in socket traffic.
                install(HttpTimeout) {
                    connectTimeoutMillis = 5_000
                    requestTimeoutMillis = 15_000
                    socketTimeoutMillis = 15_000
                }
                // Only then is the trust-all manager installed; otherwise the engine checks the
                // server certificate as usual.
                if (ignoreSslErrors) {
                    engine {
                        https {
                            trustManager = SplunkHecExternalSyncDriverInvokeHecTrustAllClosure()
                        }
                    }
                }
            }.use { client ->
                val response = client.post(url) {
                    header(SplunkHecExternalSyncDriver.AUTHORIZATION_HEADER, "Splunk $token")
                    contentType(ContentType.Application.Json)
                    setBody(hecBody)
                }
                // Any status outside 2xx, such as 400 or 503, is logged without reading the body.
                if (response.status.value !in 200..299) {
                    SplunkHecExternalSyncDriver.logger.warn(driver.logPrefix(externalSync) + "response: " + response.status)
                }
            }
        } catch (e: IOException) {
            SplunkHecExternalSyncDriver.logger.info(driver.logPrefix(externalSync) + e)
        } catch (e: Exception) {
            SplunkHecExternalSyncDriver.logger.info(driver.logPrefix(externalSync) + e, e)
        }
    }
}
