/*
 * Gives subclasses JSON persistence of objects as files in one directory, using the Gson instance
 * each subclass supplies. The constructor creates the directory if it is absent; load and save
 * then resolve file names against it and turn every failure into a log entry instead of an
 * exception.
 */
package com.obnenor.gandalf.utils

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import java.io.File

internal abstract class FileStorage(directoryPath: String) {

    protected val directory = File(directoryPath)
    /**
     * Read only inside load and save, never during init, so a subclass may set it in its own
     * initializer.
     */
    abstract val gson: Gson

    init {
        if (!directory.exists()) {
            directory.mkdir()
        }
    }

    fun <T> load(type: Class<T>, fromFile: String): T? {
        return try {
            val file = File("${directory.path}/$fromFile")
            if (!file.exists()) {
                Logger.log("Can't load data from file $fromFile. No such file or directory.")
                return null
            }
            val json = file.bufferedReader().use { it.readText() }
            gson.parseJsonString(json, type)
        } catch (e: Exception) {
            Logger.logError("Failed to load data of type: ${type.canonicalName} from file: $fromFile", e)
            null
        }
    }

    fun <T> save(data: T, toFile: String) {
        try {
            val file = File("${directory.path}/$toFile")
            val json = gson.toJson(data)

            file.writeText(json)
        } catch (e: Exception) {
            Logger.logError("Failed to save data to file: $toFile", e)
        }
    }
}
