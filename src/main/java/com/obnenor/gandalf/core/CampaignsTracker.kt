/*
 * Keeps in-memory state per campaign type: the last provided campaign, the last shown campaign,
 * and the last clicked product id. It also keeps the last impression time per campaign name.
 * Impression and click counts go to an ImpressionCounter over CounterStorage, and purchased
 * product ids go to GeneralStorage. trackImpression and trackClick act on the campaign last passed
 * to setLastRequestedCampaign for that type, so they count nothing if none was provided first.
 * isWithinLimits reads these counts and times back to gate the next choice.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.counter.CounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker

/**
 * Remembers what was provided, shown, clicked and bought, and counts impressions by campaign
 * name, for all campaigns and for interstitials. Per-session counts reset at each session start.
 */
internal class CampaignsTracker(
        private val sessionCounter: SessionCounter,
        sessionTracker: SessionTracker,
        private val generalStorage: GeneralStorage,
        counterStorage: CounterStorage) {

    private val counter = ImpressionCounter(counterStorage)
    private val lastRequested = mutableMapOf<CampaignType, CampaignImpression>()
    private val lastPresented = mutableMapOf<CampaignType, PresentedCampaignImpression>()
    private val lastImpressionTimes = mutableMapOf<String, Long>()
    private val clickedProducts = mutableMapOf<CampaignType, String>()
    /**
     * Stays 0 until the first session start is observed, so before that the sessions-interval
     * check always passes.
     */
    private var sessionStartTime = 0L

    init {
        // filter { it } keeps only the true values, which are session starts.
        sessionTracker.observeSessionStateChange().filter { it }.subscribe {
            sessionStartTime = System.currentTimeMillis()
            // Only the SESSION_IMPRESSIONS counters are reset; total impressions and clicks keep
            // growing across sessions.
            counter.resetAll(CounterType.SESSION_IMPRESSIONS)
        }
    }

    fun setLastRequestedCampaign(impression: CampaignImpression) {
        lastRequested[impression.campaign.type] = impression
    }

    fun getLastRequestedCampaign(type: CampaignType): CampaignImpression? = lastRequested[type]

    fun trackImpression(type: CampaignType) {
        // Returns without recording anything if no campaign of this type was provided.
        val impression = lastRequested[type] ?: return
        val now = System.currentTimeMillis()
        lastPresented[type] = PresentedCampaignImpression(impression, now)
        lastImpressionTimes[impression.campaign.name] = now
        // incrementAll raises both the session and the total impression count. Each impression is
        // counted under the campaign name and ALL_CAMPAIGNS, and interstitials also under
        // INTERSTITIALS.
        counter.incrementAll(impression.campaign.name)
        counter.incrementAll(ALL_CAMPAIGNS)
        if (type == CampaignType.INTERSTITIAL) counter.incrementAll(INTERSTITIALS)
    }

    fun trackClick(type: CampaignType) {
        // Clicks raise only the total CLICKS counter, under the last requested campaign's name.
        lastRequested[type]?.let { counter.increment(CounterType.CLICKS, it.campaign.name) }
    }

    fun trackProductClick(type: CampaignType, productId: String) {
        clickedProducts[type] = productId
    }

    fun getClickedProductId(type: CampaignType): String? = clickedProducts[type]

    fun trackSubscriptionPurchase(productId: String) {
        // The whole set is read and written back; adding an id already present leaves it
        // unchanged.
        generalStorage.purchasedSubsProducts = generalStorage.purchasedSubsProducts + productId
    }

    fun trackInAppPurchase(productId: String) {
        generalStorage.purchasedInAppProducts = generalStorage.purchasedInAppProducts + productId
    }

    fun getPurchasedInAppProducts(): Set<String> = generalStorage.purchasedInAppProducts

    fun getAllPurchasedProducts(): Set<String> =
            generalStorage.purchasedInAppProducts + generalStorage.purchasedSubsProducts

    fun getLastPresentedSubscriptionCampaignType(): CampaignType =
            lastPresentedOf(SUBSCRIPTION_TYPES) ?: CampaignType.SUBSCRIPTION

    fun getLastPresentedInAppCampaignType(): CampaignType =
            lastPresentedOf(IN_APP_TYPES) ?: CampaignType.INAPP

    /**
     * Among the given types, picks the one presented most recently. It returns null if none was
     * presented, and the callers then fall back to the plain type.
     */
    private fun lastPresentedOf(types: List<CampaignType>): CampaignType? =
            types.filter { lastPresented.containsKey(it) }.maxByOrNull { lastPresented.getValue(it).timestamp }

    /**
     * Uses the last requested external campaign, whether or not it was ever presented.
     */
    fun getExternalInAppImpression(): Impression? = lastRequested[CampaignType.EXTERNAL]?.let {
        getLastImpression(it.campaign, it.isDefaultCampaign, it.eventName, it.parameters)
    }

    fun getLastImpression(campaign: Campaign,
                          isDefaultCampaign: Boolean,
                          event: String,
                          parameters: Map<String, Any>? = null): Impression =
            impression(campaign.name, campaign.type, isDefaultCampaign, event, parameters)

    /**
     * null for a campaign never presented.
     */
    fun getLastImpression(type: CampaignType,
                          name: String,
                          isDefaultCampaign: Boolean,
                          event: String,
                          parameters: Map<String, Any>?): Impression? =
            if (counter.value(name, CounterType.IMPRESSIONS) == 0) null
            else impression(name, type, isDefaultCampaign, event, parameters)

    /**
     * The impression time comes from lastImpressionTimes, which is held only in this object. It is
     * null for a name not shown since this object was created, even when the count is above zero.
     */
    private fun impression(name: String, type: CampaignType, isDefaultCampaign: Boolean,
                           event: String, parameters: Map<String, Any>?) = Impression(
            name, type, event, parameters, isDefaultCampaign,
            sessionCounter.getVersionSpecificCounter(),
            counter.value(name, CounterType.IMPRESSIONS),
            lastImpressionTimes[name])

    /**
     * The campaign's own cap per session, and the limits: intervals in seconds since the last
     * impression, since the session start and, for interstitials, since the last interstitial and
     * the last rewarded video; counts per session.
     */
    fun isWithinLimits(campaign: Campaign, limits: Limits): Boolean {
        val cap = campaign.info.impressionsPerSession
        // For example, with a cap of 2 and two impressions this session, 2 >= 2 and the campaign
        // is refused.
        if (cap != null && sessionImpressions(campaign.name) >= cap) return false
        val now = System.currentTimeMillis()
        // The global interval runs from the newest presentation of any type. With globalInterval
        // 30.0 and a last impression 20 s ago, 20000 < 30000 and the campaign is refused.
        if (!hasPassed(lastPresented.values.maxOfOrNull { it.timestamp }, limits.globalInterval, now)) return false
        if (!hasPassed(sessionStartTime, limits.sessionsInterval, now)) return false
        // The session cap on all campaigns is compared with the ALL_CAMPAIGNS session count.
        if (sessionImpressions(ALL_CAMPAIGNS) >= limits.impressionPerSession) return false
        if (campaign.type != CampaignType.INTERSTITIAL) return true
        // Only interstitials face these extra checks: the interval since the last interstitial,
        // the interval since the last rewarded video, and the interstitials-per-session cap.
        return hasPassed(lastPresented[CampaignType.INTERSTITIAL]?.timestamp, limits.interstitialInterval, now) &&
                hasPassed(lastPresented[CampaignType.REWARDED_VIDEO]?.timestamp, limits.rewardInterstitialInterval, now) &&
                sessionImpressions(INTERSTITIALS) < limits.interstitialPerSession
    }

    /**
     * A null start always passes. Seconds are a Double, so 1.5 means 1500 ms.
     */
    private fun hasPassed(since: Long?, seconds: Double, now: Long) =
            since == null || now - since >= seconds * 1000

    private fun sessionImpressions(name: String) = counter.value(name, CounterType.SESSION_IMPRESSIONS)

    companion object {
        // These share the counter key space with campaign names, so a campaign with either name
        // would share its counts.
        private const val ALL_CAMPAIGNS = "gandalf_all_campaigns"
        private const val INTERSTITIALS = "gandalf_interstitials"
        private val SUBSCRIPTION_TYPES = listOf(CampaignType.SUBSCRIPTION, CampaignType.MULTI_SUBSCRIPTION, CampaignType.LTO_SUBSCRIPTION)
        private val IN_APP_TYPES = listOf(CampaignType.INAPP, CampaignType.LTO_INAPP)
    }
}
