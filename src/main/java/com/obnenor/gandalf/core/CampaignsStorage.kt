package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.appendPath
import com.google.gson.Gson

/**
 * Keeps the last campaigns context the server gave, in a "campaigns" folder of the app's files.
 */
internal class CampaignsStorage(context: Context) :
    FileStorage(context.filesDir.absolutePath.appendPath("campaigns")) {

    override val gson: Gson = Gson()

    val campaignsContext: CampaignsContext?
        get() = load(CampaignsContext::class.java, FILE_NAME)

    fun save(data: CampaignsContext) {
        save(data, FILE_NAME)
    }

    companion object {
        private const val FILE_NAME = "context"
    }
}
