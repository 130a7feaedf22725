/*
 * What a campaign presenter reports, keyed by campaign type: clicks, closes, impressions with
 * extra info, and failed impressions with a reason.
 */
package com.obnenor.gandalf.presenter

import com.obnenor.gandalf.model.CampaignType

internal interface CampaignPresenterCallback {
    fun onCampaignClick(campaignType: CampaignType)
    fun onCampaignClose(campaignType: CampaignType)
    fun onCampaignImpression(campaignType: CampaignType, additionalInfo: Map<String, Any>)
    fun onCampaignImpressionFail(campaignType: CampaignType, reason: String)
}
