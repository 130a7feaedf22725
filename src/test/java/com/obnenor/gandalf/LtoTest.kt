/*
 * Tests limited-time offers. A JSON config places two offers in the "shop" spot and one
 * cross-promotion in "menu". Launches are built with launch(). Completions and activation times
 * stay stored between launches within a test, so one launch can complete an offer and the next
 * launch checks which offer is then active. Spot by spot, the first eligible campaign wins.
 * LtoPrefsStorage backdates stored times to stand in for waiting out a pause or a period.
 */
package com.obnenor.gandalf

import android.content.Intent
import android.net.Uri
import com.obnenor.gandalf.core.lto.LtoPrefsStorage
import com.obnenor.gandalf.model.LtoInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LtoTest : TestSupport() {

    /**
     * shopRules is spliced into the ltoContext of "coins_sale" only, and replaces its default
     * 60000 ms pause after completion. inAppStatuses becomes that offer's in-app targeting.
     * "vip_trial" is next in "shop" and has no rules beyond its 60000 ms duration.
     */
    private fun config(shopRules: String = """"pause_after_completion": 60000""", inAppStatuses: String = "null") = """{
      "default_content": [{"spot": "menu", "image": "menu.png"}],
      "spots": [{"name": "shop", "campaigns": [
        {"campaignType": "lto_inapp", "type": "inapp", "info": {"name": "coins_sale", "events": ["shop"], "in_app_statuses": $inAppStatuses},
         "creative": {"type": "alert", "message": "m", "close_button": "c"}, "nested_campaigns": [{"product_id": "coins", "name": "sale_coins"}],
         "ltoContext": {"duration": 60000, "tag": {"name": "sale", "text": "-50%"}, "badge": {"title": "Sale", "image": "badge.png"}, $shopRules}},
        {"campaignType": "lto_subscription", "type": "subscription", "info": {"name": "vip_trial", "events": ["shop"]},
         "creative": {"type": "custom", "screen_id": "s"}, "nested_campaigns": [{"product_id": "vip", "name": "vip_week"}], "ltoContext": {"duration": 60000}}]},
        {"name": "menu", "campaigns": [{"campaignType": "lto_cross_promo", "type": "cross_promo", "info": {"name": "merge_offer"},
         "creative": {"type": "image", "image": "i"}, "destination": {"type": "app", "packageName": "com.example.merge"},
         "ltoContext": {"duration": 60000, "tag": {"name": "new", "is_timer_hidden": true}}}]}]}"""

    /**
     * Maps each spot to the name of its offer. associate keeps the last offer if two share a spot.
     */
    private fun Gandalf.offers() = getLimitedOffers().associate { it.spot to it.campaignName }

    /**
     * Every call builds a new instance from the same stored state, which stands in for a new app
     * launch.
     */
    private fun launch(json: String? = config()) = gandalf("lto.json", json).apply {
        initialSetup()
        await { true }
    }

    @Test
    fun eachSpotGetsAnOfferWithItsBadge() {
        val gandalf = launch()
        // In "shop", "coins_sale" wins over "vip_trial" because it comes first.
        assertEquals(mapOf("shop" to "coins_sale", "menu" to "merge_offer"), gandalf.offers())
        val sale = gandalf.getLimitedOffers().first { it.spot == "shop" }.getBadgeCreative()
        assertEquals(listOf("sale", "Sale", "-50%", "badge.png"), listOf(sale.tag, sale.title, sale.labelText, sale.image))
        assertTrue(sale.hasTimer)
        val merge = gandalf.getLimitedOffers().first { it.spot == "menu" }.getBadgeCreative()
        // The menu offer has no badge image of its own, so it takes "menu.png" from the default
        // content for its spot. is_timer_hidden turns hasTimer off.
        assertEquals("menu.png", merge.spotImage)
        assertFalse(merge.hasTimer)
        assertEquals("coins_sale", gandalf.campaign("shop")?.name)
    }

    @Test
    fun completionsAreObservedFromEachCause() {
        val gandalf = launch()
        val lists = mutableListOf<List<String>>()
        val completed = mutableListOf<String>()
        // The subscriber receives the current list first, then one list after each completion, as
        // the three lists asserted below show.
        gandalf.observeLimitedOffers().subscribe { list -> lists.add(list.map(LtoInfo::campaignName)) }
        gandalf.observeCompleteOfferEvents().subscribe { completed.add(it.campaignName) }

        gandalf.completeOffer("coins_sale")
        // Installing the promoted package completes "merge_offer". Its package name matches the
        // destination in config().
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.merge")))
        await { completed.size == 2 }
        assertEquals(listOf("coins_sale", "merge_offer"), completed)
        assertEquals(listOf(listOf("coins_sale", "merge_offer"), listOf("merge_offer"), listOf()), lists)

        // "coins_sale" is within its 60000 ms pause after completion, so "shop" falls back to
        // "vip_trial".
        val next = launch()
        assertEquals("vip_trial", next.offers()["shop"])
        next.trackSubscriptionActivation(false, "vip", 9.99, "USD")
        assertEquals(null, next.offers()["shop"])

        // Without the pause rule, "coins_sale" is eligible again, and buying its nested product
        // "coins" completes it. "vip_trial" is already completed by the subscription activation
        // above, so "shop" ends up empty.
        val third = launch(config(""""activation_limit": 5"""))
        third.trackInApp("coins", 0.99, "USD")
        assertEquals(null, third.offers()["shop"])
    }

    @Test
    fun aCompletedOfferWaitsForItsPause() {
        launch().completeOffer("coins_sale")
        assertEquals("vip_trial", launch().offers()["shop"])

        launch().completeOffer("vip_trial")
        // Moves the completion 60000 ms into the past, so the pause has elapsed and "coins_sale"
        // returns.
        LtoPrefsStorage(app).setLastCompletionTime("coins_sale", System.currentTimeMillis() - 60000)
        assertEquals("coins_sale", launch().offers()["shop"])
    }

    @Test
    fun activationCapsHoldPerLifetimeAndPerPeriod() {
        // The rules allow two activations in total and one per 60000 ms. First: activation 1, then
        // blocked by the period. After backdating: activation 2. After the second backdating, the
        // lifetime cap of 2 still blocks "coins_sale", so "vip_trial" shows.
        val rules = """"activation_limit": 2, "activations_per_period": 1, "period": 60000"""
        launch(config(rules)).completeOffer("coins_sale")
        assertEquals("vip_trial", launch(config(rules)).offers()["shop"])

        launch(config(rules)).completeOffer("vip_trial")
        LtoPrefsStorage(app).setLastActivationTime("coins_sale", System.currentTimeMillis() - 60000)
        launch(config(rules)).completeOffer("coins_sale")
        launch(config(rules)).completeOffer("vip_trial")
        LtoPrefsStorage(app).setLastActivationTime("coins_sale", System.currentTimeMillis() - 60000)
        assertEquals("vip_trial", launch(config(rules)).offers()["shop"])
    }

    @Test
    fun targetingAndPurchasesKeepAnOfferInactive() {
        // Targeting "purchased" excludes "coins_sale" while nothing has been bought.
        assertEquals("vip_trial", launch(config(inAppStatuses = """["purchased"]""")).offers()["shop"])
        launch().completeOffer("vip_trial")

        launch().trackInApp("coins", 0.99, "USD")
        // A completion time of 1 ms since the epoch rules out the pause as the cause. The purchase
        // of "coins" alone keeps "coins_sale" inactive, so the completed "vip_trial", which has no
        // pause, shows again.
        LtoPrefsStorage(app).setLastCompletionTime("coins_sale", 1)
        assertEquals("vip_trial", launch().offers()["shop"])
    }

    @Test
    fun offersSurviveANewLaunchUntilTheyEnd() {
        // The first "60000" in the config is the duration of "coins_sale", so only that offer
        // lasts 1500 ms. The sleep of 1600 ms outlives it.
        val short = launch(config().replaceFirst("60000", "1500"))
        val lists = mutableListOf<List<String>>()
        short.observeLimitedOffers().subscribe { list -> lists.add(list.map(LtoInfo::campaignName)) }
        assertEquals(2, short.getLimitedOffers().size)
        Thread.sleep(1600)
        assertEquals(listOf("merge_offer"), short.getLimitedOffers().map(LtoInfo::campaignName))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.merge")))
        await { lists.size == 2 }
        assertEquals(listOf<String>(), lists.last())

        val first = launch().getLimitedOffers()
        assertEquals(2, first.size)
        // A second launch reports the same start times, so running offers are restored rather than
        // restarted.
        assertEquals(first.map { it.startTimeMillis }, launch().getLimitedOffers().map { it.startTimeMillis })
    }
}
