package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * opacity goes from 0 (clear) to 100 (opaque).
 */
internal class CreativeBackground(
        @SerializedName("color")
        val color: String,
        @SerializedName("opacity")
        val opacity: Int)
