/*
 * Hands out the stored token. When none is stored, it posts the user's and app's details to
 * NetworkClient.authorize and stores the answer. resetToken clears the token so the next getToken
 * authorizes again.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.session.SessionCounter

/**
 * Keeps the server's token in GeneralStorage.authToken and authorizes when there is none.
 */
class AuthorizationManager internal constructor(
        internal var client: NetworkClient,
        private val generalStorage: GeneralStorage,
        internal val config: GandalfConfig,
        private val sessionCounter: SessionCounter) {

    /**
     * Blocking: call it off the main thread.
     */
    @Synchronized
    internal fun getToken(): String = generalStorage.authToken.ifEmpty {
        // @Synchronized makes concurrent callers wait, so only one authorize call runs at a time
        // and later callers find the stored token. If authorize throws, nothing is stored.
        client.authorize(mapOf(
                "client_id" to config.user.id,
                "app_name" to config.application.name,
                "app_version" to config.application.version,
                "is_new_user" to config.user.isNew,
                "session_count" to sessionCounter.getVersionSpecificCounter(),
                "turn_off_geo_ip" to config.turnOffGeoIP
        )).also { generalStorage.authToken = it }
    }

    fun resetToken() {
        generalStorage.removeAuthToken()
    }
}
