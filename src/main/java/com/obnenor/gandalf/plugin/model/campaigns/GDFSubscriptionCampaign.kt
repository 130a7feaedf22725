/*
 * Builds the plugin's single- and multi-subscription campaigns, each with a fixed type, the
 * campaign's name, its screen, and its products as a JSON string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFSubscriptionCampaign(
	name: String,
	val screen: GDFCampaignScreen,
	val products: String // json
): GDFCampaign(GDFCampaignType.Subscription, name) {
	companion object {
		/**
		 * products carries the whole product list serialized as JSON, while the multi form below
		 * sends only ids.
		 */
		fun from(campaign: SubscriptionCampaign): GDFSubscriptionCampaign = GDFSubscriptionCampaign(
			campaign.name,
			GDFCampaignScreen.from(campaign.creative),
			campaign.products.getJsonString()
		)
	}
}

internal class GDFMultiSubscriptionCampaign(
	name: String,
	val screen: GDFCampaignScreen,
	val productIds: String // json
): GDFCampaign(GDFCampaignType.MultiSubscription, name) {
	companion object {
		/**
		 * productIds is the JSON of getProductIds(), not the full products.
		 */
		fun from(campaign: MultiSubscriptionCampaign): GDFMultiSubscriptionCampaign = GDFMultiSubscriptionCampaign(
			campaign.name,
			GDFCampaignScreen.from(campaign.creative),
			campaign.getProductIds().getJsonString()
		)
	}
}
