/*
 * Gson-mapped offer tag: the name is required, the timer flag defaults to false, and the text may
 * be null.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

internal data class LtoTag(
        @SerializedName("name")
        var name: String,
        @SerializedName("is_timer_hidden")
        var isTimerHidden: Boolean = false,
        @SerializedName("text")
        var text: String? = null)
