/*
 * Builds an in-app campaign from its name, its creative screen and its product list, with the
 * products kept as one JSON string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFInAppCampaign (
	name: String,
	val screen: GDFCampaignScreen,
	val products: String // json
): GDFCampaign(GDFCampaignType.InApp, name) {
	companion object {
		fun from(campaign: InAppCampaign): GDFInAppCampaign {
			val name = campaign.name
			val screen = GDFCampaignScreen.from(campaign.creative)
			// Each product is converted first, and then the whole list is serialized, so an empty
			// product list still gives a JSON array.
			val products = campaign.products.map { GDFInAppProduct.from(it) }.getJsonString()

			return GDFInAppCampaign(name, screen, products)
		}
	}
}
