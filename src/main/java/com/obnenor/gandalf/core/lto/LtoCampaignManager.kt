/*
 * Manages limited-time offers, with at most one active offer per spot name. A spot's offer is the
 * first of its campaigns that passes mayActivate's checks: statuses, earlier purchases, and
 * per-name counters and times kept in LtoPrefsStorage. Every change to the active list goes
 * through update(), which saves it with LtoCampaignsStorage and emits it on activeOffersSubject.
 * An offer is completed by name, by a purchase of one of its products, or by installing its promo
 * app. Completion removes it, stamps its completion time and emits it on completeOfferSubject.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.StatusTargeting
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.DefaultContent
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Spot
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * Runs the limited-time offers of the spots: at each session start and when spots are set, every
 * spot without an active offer gets the first of its campaigns that may activate.
 */
internal class LtoCampaignManager(
        context: Context,
        sessionTracker: SessionTracker,
        @Suppress("unused") private val sessionCounter: SessionCounter,
        private val campaignsTracker: CampaignsTracker) : StatusTargeting() {

    private val campaignsStorage = LtoCampaignsStorage(context)
    private val prefsStorage = LtoPrefsStorage(context)

    private var spots: List<Spot> = emptyList()
    private var defaultContent: List<DefaultContent> = emptyList()
    /**
     * Loaded from storage at construction and may hold offers that have already ended;
     * getActiveOffers() filters those out.
     */
    private var activeOffers: List<LtoInfo> = campaignsStorage.getActiveOffers()
    /**
     * A BehaviorSubject gives each new subscriber the current list. The initial value already
     * leaves out ended offers.
     */
    private val activeOffersSubject = BehaviorSubject.createDefault(getActiveOffers())
    /**
     * A PublishSubject reaches only subscribers present at the moment of completion.
     */
    private val completeOfferSubject = PublishSubject.create<LtoInfo>()


    init {
        // filter { it } keeps only session starts.
        sessionTracker.observeSessionStateChange().filter { it }.subscribe { activateOffers() }
    }

    fun setSpots(spots: List<Spot>?) {
        // Null clears the spots. Offers of removed spots stay active until they end or complete.
        this.spots = spots.orEmpty()
        activateOffers()
    }

    fun getSpots(): List<Spot> = spots

    fun setDefaultContent(content: List<DefaultContent>) {
        defaultContent = content
    }

    /**
     * The offers that have not ended yet.
     */
    fun getActiveOffers(): List<LtoInfo> {
        val now = System.currentTimeMillis()
        // The comparison is strict, so an offer whose end time equals now counts as ended.
        return activeOffers.filter { it.endTimeMillis > now }
    }

    fun getActiveOffersSubject(): Observable<List<LtoInfo>> = activeOffersSubject

    fun getCompleteOfferSubject(): Observable<LtoInfo> = completeOfferSubject

    fun completeLtoCampaign(name: String) {
        complete(getActiveOffers().filter { it.campaignName == name })
    }

    fun onProductPurchase(productId: String) {
        // An offer completes when the purchased id is one of its child campaign ids.
        complete(getActiveOffers().filter { productIds(it.campaign).contains(productId) })
    }

    fun onNewPackageInstall(packageName: String) {
        complete(getActiveOffers().filter {
            ((it.campaign as? PromoCampaign)?.destination as? PromoApp)?.packageName == packageName
        })
    }

    private fun complete(offers: List<LtoInfo>) {
        if (offers.isEmpty()) return
        val now = System.currentTimeMillis()
        offers.forEach { prefsStorage.setLastCompletionTime(it.campaignName, now) }
        // Subtracting from getActiveOffers() also drops ended offers from storage.
        update(getActiveOffers() - offers.toSet())
        // Emitted after update(), so listeners already see the reduced active list.
        offers.forEach { completeOfferSubject.onNext(it) }
    }

    private fun activateOffers() {
        val offers = getActiveOffers()
        val now = System.currentTimeMillis()
        // Only spots with no active offer under their name are considered. Each gets at most one
        // offer: the first campaign, in list order, that may activate.
        val activated = spots.filter { spot -> offers.none { it.spot == spot.name } }.mapNotNull { spot ->
            spot.campaigns.orEmpty().firstOrNull { mayActivate(it, now) }?.let { campaign ->
                prefsStorage.incrementActivationCounter(campaign.getOfferName())
                // The activation time is set before the next mayActivate check for this name, and
                // that check uses it for its period.
                prefsStorage.setLastActivationTime(campaign.getOfferName(), now)
                // The image comes from the first default content with the same spot name;
                // otherwise it is null.
                val image = defaultContent.firstOrNull { it.spot == spot.name }?.image
                LtoInfo(campaign.getOfferName(), spot.name, image, now, campaign, null)
            }
        }
        // Writes only when something was activated or ended offers were filtered out. For example,
        // 3 stored offers with 1 ended gives sizes 2 vs 3, so the 2 remaining are saved.
        if (activated.isNotEmpty() || offers.size != activeOffers.size) update(offers + activated)
    }

    private fun mayActivate(campaign: LtoCampaign, now: Long): Boolean {
        val name = campaign.getOfferName()
        val rules = campaign.ltoContext
        // An LtoCampaign that is not a Campaign never activates.
        val info = (campaign as? Campaign)?.info ?: return false
        if (!matchesStatuses(info)) return false
        val purchased = campaignsTracker.getAllPurchasedProducts()
        // Owning any of the campaign's child products blocks it.
        if (productIds(campaign).any { it in purchased }) return false
        if (rules.activationLimit?.let { prefsStorage.getActivationCounter(name) >= it } == true) return false
        // Times are in milliseconds. With period 1000, last activation at 5000 and now 6000, 1000
        // >= 1000 and the per-period counter is reset before it is checked.
        if (rules.period != null && now - prefsStorage.getLastActivationTime(name) >= rules.period) {
            prefsStorage.resetActivationPerPeriodCounter(name)
        }
        if (rules.activationsPerPeriod?.let { prefsStorage.getActivationPerPeriodCounter(name) >= it } == true) return false
        val completed = prefsStorage.getLastCompletionTime(name)
        // A never-completed campaign passes. Otherwise pauseAfterCompletion must have passed since
        // completion, and a null pause counts as 0.
        return completed == 0L || now - completed >= (rules.pauseAfterCompletion ?: 0L)
    }

    /**
     * A child campaign's id is its product id.
     */
    private fun productIds(campaign: LtoCampaign?): List<String> =
            (campaign as? Campaign)?.getChildCampaigns().orEmpty().map { it.id }

    private fun update(offers: List<LtoInfo>) {
        activeOffers = offers
        campaignsStorage.save(offers)
        activeOffersSubject.onNext(offers)
    }
}
