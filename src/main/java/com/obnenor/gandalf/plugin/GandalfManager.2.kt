package com.obnenor.gandalf.plugin

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private val TAG = "[Gandalf]"

/**
 * Malformed JSON is logged and yields null instead of throwing, so callers must handle null.
 */
internal fun Gson.parseMapFromString(json: String): Map<String, Any>? = try {
	fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
} catch (e: Exception) {
	Log.e(TAG, "Can't parse map from json string: $json", e)
	null
}

internal fun Map<String, Any>?.getJsonString(): String {
	if (this == null) return "{}"
	return Gson().toJson(this)
}

internal fun List<Any>.getJsonString(): String {
	return Gson().toJson(this)
}
