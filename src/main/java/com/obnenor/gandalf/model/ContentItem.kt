package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * date is in epoch milliseconds.
 */
data class ContentItem(
        @SerializedName("id")
        val id: String,
        @SerializedName("date")
        val date: Long,
        @SerializedName("tags")
        val tags: List<String>,
        @SerializedName("data")
        val data: Map<String, Any>)
