/*
 * Posts or puts one CAP XML document to a configured URL each time it is invoked as a suspending
 * function. Every call builds a fresh CIO client with fixed timeouts, optional basic
 * authentication and optional trust-all certificate handling, then sends the request with the
 * caller's extra headers. Non-2xx statuses and thrown exceptions are logged through the driver's
 * logger and never rethrown, and the client is closed on every path.
 */
package z9.drivers.externalsync.cap

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import z9.om.externalsync.CapExternalSync

internal class CapExternalSyncDriverInvokeCapClosure(
    private val url: String,
    private val driver: CapExternalSyncDriver,
    private val externalSync: CapExternalSync,
    private val usernameFromConfig: String?,
    private val passwordFromConfig: String?,
    private val ignoreSslErrors: Boolean,
    private val capXml: String,
    private val extraHeaders: HashMap<String, String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var client: HttpClient? = null
        try {
            client = HttpClient(CIO) {
                install(HttpTimeout) {
                    // Connecting may take up to 5 seconds, while the whole request and each socket
                    // wait are capped at 15 seconds.
                    connectTimeoutMillis = 5_000
                    requestTimeoutMillis = 15_000
                    socketTimeoutMillis = 15_000
                }
                // Credentials are installed only when both username and password are configured;
                // with just one of them, the request is sent unauthenticated.
                if (usernameFromConfig != null && passwordFromConfig != null) {
                    install(Auth) {
                        basic {
                            credentials(CapExternalSyncDriverInvokeCapCredentialsClosure(usernameFromConfig, passwordFromConfig))
                            realm = "Access to the '/' path"
                        }
                    }
                }
                if (ignoreSslErrors) {
                    engine {
                        // Server certificates are not validated when SSL errors are to be ignored
                        https {
                            trustManager = CapExternalSyncDriverInvokeCapTrustAllClosure()
                        }
                    }
                }
            }

            val response: HttpResponse = client.request(url) {
                headers {
                    for ((key, value) in extraHeaders) {
                        append(key, value)
                    }
                }
                // Only the exact string "PUT" selects PUT, so a value such as "put" is sent as
                // POST.
                method = when (externalSync.method) {
                    "POST" -> HttpMethod.Post
                    "PUT" -> HttpMethod.Put
                    else -> HttpMethod.Post
                }
                contentType(ContentType.parse("application/common-alerting-protocol+xml"))
                setBody(capXml)
            }

            // A non-2xx status does not throw here; it is only logged as a warning with the
            // status.
            if (response.status.value !in 200..299) {
                CapExternalSyncDriver.logger.warn(driver.logPrefix(externalSync) + "response: " + response.status)
            }
        } catch (e: IOException) {
            // I/O failures are logged with just the exception text, while any other exception also
            // logs its stack trace.
            CapExternalSyncDriver.logger.info(driver.logPrefix(externalSync) + e)
        } catch (e: Exception) {
            CapExternalSyncDriver.logger.info(driver.logPrefix(externalSync) + e, e)
        } finally {
            // The client is still null if construction threw, so the safe call skips closing.
            client?.close()
        }
    }
}
