/*
 * Sends one web hook request per invocation, called as a suspending function with a coroutine
 * scope. Each call builds a new CIO client from the constructor values (timeouts, optional basic
 * credentials, optional certificate checking), then builds a request from the URL, extra headers,
 * sync method and JSON body. It runs the request and logs any non-2xx status. The client is closed
 * when the call ends, whatever the outcome.
 */
package z9.drivers.externalsync.webhook

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import z9.om.externalsync.WebHookExternalSync

// Sends the JSON content of a web hook sync and logs failures instead of throwing them.
internal class WebHookExternalSyncDriverInvokeWebHookClosure(
    private val url: String,
    private val driver: WebHookExternalSyncDriver,
    private val externalSync: WebHookExternalSync,
    private val usernameFromConfig: String?,
    private val passwordFromConfig: String?,
    private val ignoreSslErrors: Boolean,
    private val jsonContent: String?,
    private val extraHeaders: HashMap<String, String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Kept nullable outside the try so the finally block can close the client. If construction
        // throws, it stays null.
        var client: HttpClient? = null
        try {
            client = HttpClient(CIO) {
                install(HttpTimeout) {
                    // Timeouts are in milliseconds: 5 s to connect, 15 s for the whole request and
                    // 15 s of socket inactivity.
                    connectTimeoutMillis = 5000
                    requestTimeoutMillis = 15000
                    socketTimeoutMillis = 15000
                }
                // Basic auth is installed only when both values are present. If either is null,
                // the request goes out without credentials.
                if (usernameFromConfig != null && passwordFromConfig != null) {
                    install(Auth) {
                        basic {
                            credentials {
                                BasicAuthCredentials(
                                    usernameFromConfig,
                                    passwordFromConfig
                                )
                            }
                            realm = "Access to the '/' path"
                        }
                    }
                }
                // Accepts every server certificate when SSL errors are configured to be ignored
                if (ignoreSslErrors) engine {
                    https {
                        trustManager = object : X509TrustManager {
                            override fun checkClientTrusted(
                                chain: Array<out X509Certificate>?,
                                authType: String?
                            ) {
                            }

                            override fun checkServerTrusted(
                                chain: Array<out X509Certificate>?,
                                authType: String?
                            ) {
                            }

                            override fun getAcceptedIssuers(): Array<X509Certificate>? = null
                        }
                    }
                }
            }

            val requestBuilder = HttpRequestBuilder()
            requestBuilder.url(url)
            requestBuilder.headers {
                // Each map entry is appended as a header. HashMap gives no fixed order.
                extraHeaders.forEach { (key, value) -> append(key, value) }
            }
            // Only the exact string "PUT" selects PUT. Any other value, including "put" or null,
            // falls back to POST.
            requestBuilder.method = if (externalSync.method == "PUT") HttpMethod.Put else HttpMethod.Post
            requestBuilder.contentType(ContentType.Application.Json)
            requestBuilder.setBody(jsonContent)

            val statement = HttpStatement(requestBuilder, client)
            val response = statement.execute()
            // A 204 passes silently, while a 301 or 404 is logged as a warning with its status.
            if (response.status.value !in 200..299)
                WebHookExternalSyncDriver.logger.warn(driver.logPrefix(externalSync) + "response: ${response.status}")

        } catch (e: IOException) {
            // I/O failures are logged at info level without a stack trace. This clause must come
            // before the general Exception catch, since IOException is a subtype.
            WebHookExternalSyncDriver.logger.info(driver.logPrefix(externalSync) + e)
        } catch (e: Exception) {
            // Any other exception is logged with its stack trace. Failures are never rethrown to
            // the caller.
            WebHookExternalSyncDriver.logger.info(driver.logPrefix(externalSync) + e, e)
        } finally {
            // Runs on success and on every caught failure, releasing the engine created for this
            // call.
            client?.close()
        }
    }
}
