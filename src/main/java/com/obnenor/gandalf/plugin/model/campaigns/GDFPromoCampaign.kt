/*
 * Turns a PromoCampaign into the plugin's form: its type, name and screen, and a destination
 * flattened to a kind and one string value.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.plugin.model.GDFCampaignType

/**
 * The type is the campaign's own, CrossPromo or External.
 */
internal class GDFPromoCampaign(
	type: GDFCampaignType,
	name: String,
	val screen: GDFCampaignScreen,
	val destination: GDFPromoDestination
): GDFCampaign(type, name) {
	companion object {
		fun from(campaign: PromoCampaign): GDFPromoCampaign = GDFPromoCampaign(
			GDFCampaignType.from(campaign.type),
			campaign.name,
			GDFCampaignScreen.from(campaign.creative),
			GDFPromoDestination.from(campaign.destination)
		)
	}
}

/**
 * The two kinds GDFPromoDestination.from can set; a null type means neither kind matched.
 */
internal enum class GDFDestinationType {
	Application,
	Link
}

/**
 * value is the package name of an app, or the address of a link.
 */
internal data class GDFPromoDestination(val type: GDFDestinationType?, val value: String?) {
	companion object {
		/**
		 * PromoDestination is an open abstract class, so the else branch maps any other subclass
		 * to a destination with both fields null instead of failing.
		 */
		fun from(destination: PromoDestination): GDFPromoDestination = when (destination) {
			is PromoApp -> GDFPromoDestination(GDFDestinationType.Application, destination.packageName)
			is PromoLink -> GDFPromoDestination(GDFDestinationType.Link, destination.link)
			else -> GDFPromoDestination(null, null)
		}
	}
}
