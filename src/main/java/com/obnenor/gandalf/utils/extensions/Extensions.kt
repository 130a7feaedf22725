package com.obnenor.gandalf.utils.extensions

import android.content.Context
import android.content.res.AssetManager
import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import java.io.IOException

/**
 * The app's versionName, or "" when it has none.
 */
internal fun getVersionName(context: Context): String = try {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
} catch (e: Exception) {
    ""
}

/**
 * The asset's text, or null when there is no such asset.
 */
internal fun AssetManager.loadStringFromFile(name: String): String? = try {
    open(name).bufferedReader().use { it.readText() }
} catch (e: IOException) {
    Logger.logError("Can't read asset $name", e)
    null
}

/**
 * null when the JSON is malformed or does not fit the class.
 */
internal fun <T> Gson.parseJsonString(json: String, classOfT: Class<T>): T? = try {
    fromJson(json, classOfT)
} catch (e: Exception) {
    Logger.logError("Can't parse ${classOfT.simpleName} from json", e)
    null
}
