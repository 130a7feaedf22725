/*
 * A user whose used default campaign types live in GeneralStorage, not in the object.
 */
package com.obnenor.gandalf.model.config

import com.obnenor.gandalf.core.GeneralStorage

internal class User(val id: String, val isNew: Boolean, private val generalStorage: GeneralStorage) {

    val usedDefaultCampaignTypes: Set<String> get() = generalStorage.usedDefaultCampaignTypes

    /**
     * Rewrites the whole stored set; adding a value that is already there changes nothing.
     */
    fun addUsedDefaultCampaignType(rawValue: String) {
        generalStorage.usedDefaultCampaignTypes = generalStorage.usedDefaultCampaignTypes + rawValue
    }
}
