/*
 * Wraps a banner campaign's name and its position, converted through GDFBannerPosition, with the
 * type fixed to Banner.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFBannerCampaign(name: String, val position: GDFBannerPosition): GDFCampaign(GDFCampaignType.Banner, name) {
	companion object {
		fun from(campaign: BannerCampaign): GDFBannerCampaign = GDFBannerCampaign(
			campaign.name,
			GDFBannerPosition.from(campaign.position)
		)
	}
}
