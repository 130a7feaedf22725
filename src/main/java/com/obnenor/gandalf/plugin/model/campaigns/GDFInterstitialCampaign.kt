/*
 * Wraps an interstitial campaign's name with its splash screen, with the type fixed to
 * Interstitial.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFInterstitialCampaign(name: String, val splashscreen: GDFSplashscreen): GDFCampaign(GDFCampaignType.Interstitial, name) {
	companion object {
		/**
		 * The splash is converted through GDFSplashscreen.from, and the name is passed through
		 * unchanged.
		 */
		fun from(campaign: InterstitialCampaign): GDFInterstitialCampaign = GDFInterstitialCampaign(
			campaign.name,
			GDFSplashscreen.from(campaign.splash)
		)
	}
}
