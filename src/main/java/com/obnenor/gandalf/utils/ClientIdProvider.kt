package com.obnenor.gandalf.utils

import com.obnenor.gandalf.core.GeneralStorage
import java.util.UUID

internal class ClientIdProvider(private val generalStorage: GeneralStorage) {

    /**
     * The stored client id, or a new random one, which is stored.
     */
    val clientId: String
        get() = generalStorage.clientId.ifEmpty {
            UUID.randomUUID().toString().also { generalStorage.clientId = it }
        }
}
