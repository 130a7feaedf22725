/*
 * Gson-filled parameter; name and type are lateinit and throw if read unset, while choices may be
 * null.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class NativeElementParam {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("type")
    lateinit var type: String

    @SerializedName("choices")
    var choices: List<String>? = null
}
