/*
 * Maps campaign kinds to the integer codes the plugin layer uses, and back, through two lookups
 * that both fall back to Unknown instead of failing.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

internal enum class GDFCampaignType(val value: Int) {
	Subscription(0),
	MultiSubscription(1),
	Interstitial(2),
	RateReview(3),
	External(4),
	CrossPromo(5),
	RewardedVideo(7),
	Banner(8),
	InApp(9),
	Unknown(-1);

	companion object {
		/**
		 * This scans the entries in declaration order and returns the first one whose code
		 * matches. No entry holds 6, so from(6) gives Unknown, as any other unlisted code does.
		 */
		fun from(value: Int): GDFCampaignType {
			values().forEach {
				if (it.value == value) {
					return it
				}
			}
			return Unknown
		}

		/**
		 * Any CampaignType without its own branch here lands on Unknown, whose code is -1.
		 */
		fun from(type: CampaignType): GDFCampaignType {
			return when (type) {
				CampaignType.SUBSCRIPTION -> Subscription
				CampaignType.MULTI_SUBSCRIPTION -> MultiSubscription
				CampaignType.INTERSTITIAL -> Interstitial
				CampaignType.RATE_REVIEW -> RateReview
				CampaignType.EXTERNAL -> External
				CampaignType.CROSS_PROMO -> CrossPromo
				CampaignType.REWARDED_VIDEO -> RewardedVideo
				CampaignType.BANNER -> Banner
				CampaignType.INAPP -> InApp
				else -> Unknown
			}
		}
	}
}
