/*
 * Gson reads a limited-time offer campaign as one of three classes, chosen by its "campaignType"
 * field through the factory the interface's @JsonAdapter names.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.RuntimeTypeAdapterFactory
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter

/**
 * A campaign of a spot that runs as a limited-time offer; "campaignType" picks its class.
 */
@JsonAdapter(LtoCampaignAdapterFactory::class)
internal interface LtoCampaign {
    val ltoContext: LtoContext

    fun getOfferName(): String
}

/**
 * The labels are the rawValues of the three LTO campaign types; any other label makes
 * RuntimeTypeAdapterFactory throw during the read.
 */
internal class LtoCampaignAdapterFactory : TypeAdapterFactory by RuntimeTypeAdapterFactory
        .of(LtoCampaign::class.java, "campaignType")
        .registerSubtype(LtoInAppCampaign::class.java, CampaignType.LTO_INAPP.rawValue)
        .registerSubtype(LtoSubscriptionCampaign::class.java, CampaignType.LTO_SUBSCRIPTION.rawValue)
        .registerSubtype(LtoPromoCampaign::class.java, CampaignType.LTO_CROSS_PROMO.rawValue)
