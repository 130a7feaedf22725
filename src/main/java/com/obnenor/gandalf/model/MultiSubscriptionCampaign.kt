/*
 * Campaign built from buttons, passing null as the third base argument. Product ids and child
 * campaigns come from each button's productId and name, in list order.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.CustomCreative

internal class MultiSubscriptionCampaign(
        type: CampaignType,
        info: CampaignInfo,
        val creative: CustomCreative,
        private val buttonCampaigns: List<SubscriptionButtonCampaign>
) : Campaign(info, type, null) {

    fun getProductIds() = buttonCampaigns.map { it.productId }

    override fun getChildCampaigns() = buttonCampaigns.map { ChildCampaign(it.productId, it.name) }

}
