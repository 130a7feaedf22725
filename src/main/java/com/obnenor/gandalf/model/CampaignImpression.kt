package com.obnenor.gandalf.model

/**
 * A campaign as it was provided: for which event and params, and whether it came from the
 * bundled defaults.
 */
data class CampaignImpression(
        val campaign: Campaign,
        val isDefaultCampaign: Boolean,
        val eventName: String,
        val parameters: Map<String, Any>?,
        val childCampaigns: List<ChildCampaign>? = campaign.getChildCampaigns())

internal fun CampaignImpression.childCampaign(id: String?): ChildCampaign? =
        childCampaigns?.firstOrNull { it.id == id }
