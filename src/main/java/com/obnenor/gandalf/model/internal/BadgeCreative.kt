package com.obnenor.gandalf.model.internal

/**
 * What the badge of a limited-time offer shows.
 */
data class BadgeCreative(
        val tag: String,
        val title: String,
        val labelText: String,
        val image: String?,
        val spotImage: String?,
        val hasTimer: Boolean,
        val lastMinutesTimer: Long?,
        val attributes: Map<String, Any>)
