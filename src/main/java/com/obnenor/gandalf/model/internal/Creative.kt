/*
 * Gson models for what a campaign displays: a custom screen, an image over an optional background,
 * a system alert, a notification alert, or a playable loaded from a URL. The base class's
 * @JsonAdapter sends every read of Creative through the factory at the end of this file, which
 * picks the subclass by the "type" label.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.utils.RuntimeTypeAdapterFactory
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * What a campaign shows; "type" picks the class, with the labels LtoCampaignsStorage uses.
 */
@JsonAdapter(CreativeAdapterFactory::class)
internal abstract class Creative

/**
 * A screen that the engine draws itself.
 */
internal class CustomCreative(
        @SerializedName("screen_id")
        val screenId: String,
        @SerializedName("attributes")
        val attributes: Map<String, Any>?) : Creative()

/**
 * background is null when the JSON has no "background" key.
 */
internal class ImageCreative(
        @SerializedName("image")
        val image: String,
        @SerializedName("background")
        val background: CreativeBackground?) : Creative()

/**
 * title and actionBtn may be absent, so an alert can have only a message and a close button.
 */
internal class SystemAlertCreative(
        @SerializedName("title")
        val title: String?,
        @SerializedName("message")
        val message: String,
        @SerializedName("close_button")
        val closeBtn: String,
        @SerializedName("action_button")
        val actionBtn: String?) : Creative()

/**
 * Like SystemAlertCreative, but it has no action button.
 */
internal class NotificationAlertCreative(
        @SerializedName("title")
        val title: String?,
        @SerializedName("message")
        val message: String,
        @SerializedName("close_button")
        val closeBtn: String) : Creative()

internal class PlayableCreative(
        @SerializedName("url")
        val url: String) : Creative()

/**
 * Five labels, one class each; a label not in this list makes the read throw.
 */
internal class CreativeAdapterFactory : TypeAdapterFactory by RuntimeTypeAdapterFactory
        .of(Creative::class.java, "type")
        .registerSubtype(CustomCreative::class.java, "custom")
        .registerSubtype(ImageCreative::class.java, "image")
        .registerSubtype(SystemAlertCreative::class.java, "alert")
        .registerSubtype(NotificationAlertCreative::class.java, "notification")
        .registerSubtype(PlayableCreative::class.java, "playable")
