/*
 * Promo campaign that carries an LtoContext and satisfies LtoCampaign by reporting its inherited
 * name as the offer name.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

internal class LtoPromoCampaign(
        type: CampaignType,
        info: CampaignInfo,
        creative: Creative,
        destination: PromoDestination,
        override val ltoContext: LtoContext) : PromoCampaign(type, info, creative, destination), LtoCampaign {

    override fun getOfferName() = name
}
