package com.obnenor.gandalf.analytics

import android.content.Context
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.appendPath
import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * Keeps the events not sent yet, in the order they came, in an "analytics" folder of the app's
 * files.
 */
internal class AnalyticsStorage(context: Context) :
    FileStorage(context.filesDir.absolutePath.appendPath("analytics")) {

    override val gson: Gson = Gson()

    @Synchronized
    fun getEvents(): JsonArray = load(JsonArray::class.java, FILE_NAME) ?: JsonArray()

    @Synchronized
    fun add(event: Map<String, Any?>) {
        save(getEvents().apply { add(gson.toJsonTree(event)) }, FILE_NAME)
    }

    /**
     * Drops the first count events, the ones that were sent.
     */
    @Synchronized
    fun removeFirst(count: Int) {
        val events = getEvents()
        save(JsonArray().apply { events.drop(count).forEach { add(it) } }, FILE_NAME)
    }

    companion object {
        private const val FILE_NAME = "events"
    }
}
