/*
 * Describes one showing of a campaign, flattens it into a string map, and lets a copy take another
 * campaign name.
 */
package com.obnenor.gandalf.model

import com.google.gson.Gson

/**
 * What analytics and the cross promotion send about the last showing of a campaign.
 */
data class Impression(
        val campaignName: String,
        val campaignType: CampaignType,
        val event: String,
        val parameters: Map<String, Any>?,
        val isDefaultCampaign: Boolean,
        val sessionNumber: Int,
        val impressionCount: Int,
        val lastImpressionTime: Long?) {

    /**
     * Every value becomes a string and parameters becomes one JSON string. A null parameters or
     * lastImpressionTime leaves its key out rather than mapping it to "null", because
     * listOfNotNull skips the null pairs.
     */
    fun getMapRepresentation(): Map<String, String> = listOfNotNull(
            "campaign_name" to campaignName,
            "campaign_type" to campaignType.rawValue,
            "event" to event,
            parameters?.let { "parameters" to Gson().toJson(it) },
            "is_default_campaign" to isDefaultCampaign.toString(),
            "session_number" to sessionNumber.toString(),
            "impression_count" to impressionCount.toString(),
            lastImpressionTime?.let { "last_impression_time" to it.toString() }).toMap()
}

/**
 * Returns a new Impression and leaves the receiver unchanged.
 */
fun Impression.updateWithName(name: String): Impression = copy(campaignName = name)
