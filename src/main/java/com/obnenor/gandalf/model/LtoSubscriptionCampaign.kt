/*
 * Subscription campaign with nested campaigns and an LtoContext; to satisfy LtoCampaign it returns
 * its inherited name as the offer name.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.CustomCreative

internal class LtoSubscriptionCampaign(
        type: CampaignType,
        info: CampaignInfo,
        creative: CustomCreative,
        nestedCampaigns: List<NestedCampaign>,
        override val ltoContext: LtoContext) : SubscriptionCampaign(type, info, creative, nestedCampaigns), LtoCampaign {

    override fun getOfferName() = name
}
