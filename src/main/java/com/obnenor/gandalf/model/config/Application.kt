package com.obnenor.gandalf.model.config

import android.content.Context
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.utils.extensions.getVersionName

/**
 * The host app: its name, running version and the version it was first launched with.
 */
internal class Application(context: Context, generalStorage: GeneralStorage, val name: String) {

    val version: String = getVersionName(context)

    val firstInstalledVersion: String = generalStorage.firstInstalledVersion.ifEmpty {
        generalStorage.firstInstalledVersion = version
        version
    }
}
