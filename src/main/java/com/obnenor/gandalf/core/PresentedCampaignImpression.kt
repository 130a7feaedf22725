/*
 * Pairs a campaign impression with a Long timestamp as one value.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.CampaignImpression

data class PresentedCampaignImpression(
    val impression: CampaignImpression,
    val timestamp: Long
)
