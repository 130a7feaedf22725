/*
 * Maps engine models to the plugin's GDF forms: campaign types one to one, limits field by field,
 * and content items with their data map turned into a JSON string.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.plugin.getJsonString

/**
 * The when has no else, so adding a GDFCampaignType value stops this from compiling until the new
 * value gets a case here.
 */
internal fun GDFCampaignType.getMapType(): CampaignType = when (this) {
	GDFCampaignType.Subscription -> CampaignType.SUBSCRIPTION
	GDFCampaignType.MultiSubscription -> CampaignType.MULTI_SUBSCRIPTION
	GDFCampaignType.Interstitial -> CampaignType.INTERSTITIAL
	GDFCampaignType.RateReview -> CampaignType.RATE_REVIEW
	GDFCampaignType.External -> CampaignType.EXTERNAL
	GDFCampaignType.CrossPromo -> CampaignType.CROSS_PROMO
	GDFCampaignType.RewardedVideo -> CampaignType.REWARDED_VIDEO
	GDFCampaignType.Banner -> CampaignType.BANNER
	GDFCampaignType.InApp -> CampaignType.INAPP
	GDFCampaignType.Unknown -> CampaignType.UNKNOWN
}

/**
 * Copies all six values as they are, including the 0.0 and Int.MAX_VALUE defaults that set no
 * limit.
 */
internal fun Limits.getMapToGDFLimits(): GDFLimits = GDFLimits(
	globalInterval = globalInterval,
	sessionsInterval = sessionsInterval,
	interstitialInterval = interstitialInterval,
	rewardInterstitialInterval = rewardInterstitialInterval,
	interstitialPerSession = interstitialPerSession,
	impressionPerSession = impressionPerSession
)

/**
 * data goes out as a JSON object string.
 */
internal data class GDFContentItem(
	val id: String,
	val date: Long,
	val tags: List<String>,
	val data: String
)

internal fun ContentItem.getMapToGDFContentItem(): GDFContentItem = GDFContentItem(id, date, tags, data.getJsonString())
