package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The name of a campaign and its targeting rules; a rule that is absent always holds.
 */
internal class CampaignInfo(
        @SerializedName("name")
        val name: String,
        @SerializedName("events")
        val events: List<String>?,
        @SerializedName("params")
        val params: Map<String, String>?,
        @SerializedName("subscription_states")
        val subscriptionStates: List<String>?,
        @SerializedName("in_app_statuses")
        val inAppStatuses: List<String>?,
        @SerializedName("authorization_statuses")
        val authorizationStatuses: List<String>?,
        @SerializedName("referrer")
        val referrer: String?,
        @SerializedName("min_version")
        val minVersion: String?,
        @SerializedName("max_version")
        val maxVersion: String?,
        @SerializedName("impressions_per_session")
        val impressionsPerSession: Int?)
