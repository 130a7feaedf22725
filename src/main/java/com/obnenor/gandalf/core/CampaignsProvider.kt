/*
 * Chooses the campaign for an app event and records the choice in CampaignsTracker as the last
 * requested one of its type. Each candidate is checked by passes(). That check combines event and
 * param matching, StatusTargeting, referrer, app-version range and the tracker's impression
 * limits, so the provider's result depends on state set through the setters and on what the
 * tracker has counted.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.utils.VersionNumber
import com.obnenor.gandalf.utils.extensions.getVersionName

/**
 * Picks the campaign for an event: the active limited-time offers first, then the loaded or stored
 * campaigns, or the bundled defaults while there are none; the first that passes wins.
 */
internal class CampaignsProvider(
        context: Context,
        private val tracker: CampaignsTracker,
        private val ltoCampaignManager: LtoCampaignManager,
        generalStorage: GeneralStorage) : StatusTargeting() {

    /**
     * Read from GeneralStorage once, at construction. It is compared with a campaign's referrer
     * rule in passes().
     */
    var referrerId: String? = generalStorage.referrerId

    /**
     * Built from the app's version name and used for the min_version and max_version checks.
     */
    private val version = VersionNumber(getVersionName(context))
    private var limits = Limits.empty()
    private var campaigns: List<Campaign>? = null
    private var defaultCampaigns: List<Campaign> = emptyList()

    fun getLimits(): Limits = limits

    fun setLimits(limits: Limits) {
        this.limits = limits
    }

    fun setCampaigns(campaigns: List<Campaign>?) {
        this.campaigns = campaigns
    }

    fun setDefaultCampaigns(campaigns: List<Campaign>) {
        defaultCampaigns = campaigns
    }

    /**
     * The provided campaign becomes the last requested one of its type.
     */
    fun provideCampaign(event: String, params: Map<String, Any>?): CampaignImpression? {
        val offers = ltoCampaignManager.getActiveOffers().mapNotNull { it.campaign as? Campaign }
        // An empty but non-null list counts as loaded, so defaults are not used. In that case only
        // active offers can be returned.
        val isDefault = campaigns == null
        // Offers are never flagged as default. The default flag follows the list the other
        // candidates came from.
        val candidates = offers.map { it to false } + (campaigns ?: defaultCampaigns).map { it to isDefault }
        val (campaign, isDefaultCampaign) = candidates.firstOrNull { passes(it.first, event, params) } ?: return null
        return CampaignImpression(campaign, isDefaultCampaign, event, params)
                .also { tracker.setLastRequestedCampaign(it) }
    }

    private fun passes(campaign: Campaign, event: String, params: Map<String, Any>?): Boolean {
        val info = campaign.info
        // Rule values are compared with params as strings: the rule "level" to "3" matches an Int
        // param 3, because 3.toString() is "3". A campaign with no events list never passes. The
        // "!= false" form lets an absent version bound pass.
        return info.events?.contains(event) == true &&
                info.params.orEmpty().all { (key, value) -> params?.get(key)?.toString() == value } &&
                matchesStatuses(info) &&
                (info.referrer == null || info.referrer == referrerId) &&
                info.minVersion?.let { version.isAtLeast(it) } != false &&
                info.maxVersion?.let { version.isNotMore(it) } != false &&
                tracker.isWithinLimits(campaign, limits)
    }
}
