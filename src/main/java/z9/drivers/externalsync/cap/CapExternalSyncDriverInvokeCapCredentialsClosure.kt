package z9.drivers.externalsync.cap

import io.ktor.client.plugins.auth.providers.BasicAuthCredentials

/**
 * Supplies basic auth credentials taken from the external system config.
 */
internal class CapExternalSyncDriverInvokeCapCredentialsClosure(
    private val usernameFromConfig: String,
    private val passwordFromConfig: String
) : suspend () -> BasicAuthCredentials {
    /**
     * Returns the same pair from the config each time the Auth plugin asks.
     */
    override suspend fun invoke(): BasicAuthCredentials {
        return BasicAuthCredentials(usernameFromConfig, passwordFromConfig)
    }
}
