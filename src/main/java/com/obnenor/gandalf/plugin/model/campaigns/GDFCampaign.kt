/*
 * Gives the base shape shared by every plugin campaign, a type code and a name. Its factory sends
 * each core Campaign to the converter for its concrete subtype.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal open class GDFCampaign(val type: GDFCampaignType, val name: String) {
	companion object {
		fun from(campaign: Campaign): GDFCampaign {
			// Branches are tested top to bottom, and the first matching subtype decides the
			// result. A campaign matching none of them becomes a plain GDFCampaign, with its type
			// mapped through GDFCampaignType.from and only its name kept.
			return when (campaign) {
				is InterstitialCampaign -> GDFInterstitialCampaign.from(campaign)
				is SubscriptionCampaign -> GDFSubscriptionCampaign.from(campaign)
				is MultiSubscriptionCampaign -> GDFMultiSubscriptionCampaign.from(campaign)
				is InAppCampaign -> GDFInAppCampaign.from(campaign)
				is PromoCampaign -> GDFPromoCampaign.from(campaign)
				else -> GDFCampaign(GDFCampaignType.from(campaign.type), campaign.name)
			}
		}
	}
}
