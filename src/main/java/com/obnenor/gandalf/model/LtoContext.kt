/*
 * Gson models for limited-time offers: an offer's duration, its optional tag and badge, and its
 * activation rules; the badge's display fields; the cached offer state; the spots with their
 * campaigns; and each spot's default image.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Times in milliseconds. An absent activation rule sets no limit.
 */
internal class LtoContext(
        @SerializedName("duration")
        val duration: Long,
        @SerializedName("tag")
        val tag: LtoTag?,
        @SerializedName("badge")
        val badge: LtoBadge?,
        @SerializedName("activation_limit")
        val activationLimit: Int?,
        @SerializedName("activations_per_period")
        val activationsPerPeriod: Int?,
        @SerializedName("period")
        val period: Long?,
        @SerializedName("pause_after_completion")
        val pauseAfterCompletion: Long?)

/**
 * Every field is nullable, so a badge that omits any of its keys still reads, with null for that
 * field.
 */
internal class LtoBadge(
        @SerializedName("tag")
        val tag: String?,
        @SerializedName("title")
        val title: String?,
        @SerializedName("label_text")
        val labelText: String?,
        @SerializedName("image")
        val image: String?,
        @SerializedName("last_minutes_timer")
        val lastMinutesTimer: Long?,
        @SerializedName("attributes")
        val attributes: Map<String, Any>?,
        @SerializedName("is_timer_hidden")
        val isTimerHidden: Boolean?)

/**
 * Its key "ltoState" is camelCase, unlike the snake_case keys elsewhere in this file; a missing
 * list reads as null.
 */
internal class LtoCacheModel(
        @SerializedName("ltoState")
        val ltoState: List<LtoInfo>?)

/**
 * A place in the app that shows one limited-time offer at a time.
 */
internal class Spot(
        @SerializedName("name")
        val name: String,
        @SerializedName("campaigns")
        val campaigns: List<LtoCampaign>?)

/**
 * The image a spot shows by default.
 */
internal class DefaultContent(
        @SerializedName("spot")
        val spot: String,
        @SerializedName("image")
        val image: String?)
