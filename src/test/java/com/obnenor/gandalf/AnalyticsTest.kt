/*
 * Robolectric tests that drive GandalfManager against TestSupport's local server and check the
 * JSON events it receives. They cover session and custom params, ad and subscription impressions,
 * clicks and purchases, events tracked before setup, and events kept after a failed send. Each
 * test tracks calls, then waits on server.events.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : TestSupport() {

    /**
     * JUnit builds a fresh instance, and so a fresh manager, for each test; LOCAL's baseUrl reads
     * gandalf.local.url on every use.
     */
    private val manager = GandalfManager().apply {
        environment = Environment.LOCAL
        init(app, "test_app", "gandalf_config.json")
    }

    /**
     * single() throws unless exactly one event has that name, so each lookup also checks that
     * there are no duplicates.
     */
    private fun event(name: String): JsonObject = server.eventsNamed(name).single()

    /**
     * Walks nested objects by every key but the last, then reads the last key as a string; for
     * example, ("data", "product_info", "price") goes data, then product_info, then price.
     */
    private fun JsonObject.at(vararg path: String): String =
            path.dropLast(1).fold(this) { json, key -> json.getAsJsonObject(key) }.get(path.last()).asString

    /**
     * Waits for count events, then a little more to see that none comes twice.
     */
    private fun awaitEvents(count: Int) {
        await { server.events.size >= count }
        // The pause lets any late extra event arrive before the exact count is asserted.
        Thread.sleep(200)
        assertEquals(count, server.events.size)
    }

    @Test
    fun sessionAndCustomEventsReachTheServerWithTheirParams() {
        manager.setup()
        manager.trackAppLaunch()
        manager.trackSessionStart("""{"from": "push"}""")
        manager.trackSessionStop("{}")
        manager.trackCustomEvent("level_won", """{"level": "3"}""")
        manager.trackCustomEvent("boss_killed", """{"boss": "dragon"}""")

        awaitEvents(5)
        assertEquals(manager.clientId, event("app_launch").at("client_id"))
        assertEquals("push", event("session_start").at("params", "from"))
        assertEquals("3", event("level_won").at("params", "level"))
        assertEquals("dragon", event("boss_killed").at("params", "boss"))
        assertEquals("inactive", event("session_stop").at("subscription_status"))
    }

    @Test
    fun anAdImpressionWithAnAdUnitIsAnAppLovinOne() {
        manager.setup()
        manager.provideCampaignFor("level_complete")
        // The ad_unit_id in the info makes this an applovin_ads_impression; the plain call below
        // gives ads_impression, named after the campaign that provideCampaignFor picked.
        manager.trackImpressionWithInfo(GDFCampaignType.Interstitial.value, """{"ad_unit_id": "unit_1"}""")
        manager.trackImpression(GDFCampaignType.Interstitial.value)

        awaitEvents(2)
        assertEquals("unit_1", event("applovin_ads_impression").at("data", "ad_unit_id"))
        assertEquals("level_interstitial", event("ads_impression").at("impression", "campaign_name"))
    }

    @Test
    fun subscriptionEventsNameTheChildAndCarryTheProduct() {
        manager.setup()
        manager.provideCampaignFor("app_start")
        manager.trackImpression(GDFCampaignType.Subscription.value)
        manager.trackSubscriptionActivation(true, "premium_week", "4.99", "USD")
        manager.trackSubscriptionActivation(false, "premium_year", "29.99", "EUR")

        // One impression and two activations give five events: three campaign_impression, one
        // trial_activation and one paid_subscription_activation.
        awaitEvents(5)
        // Each activation adds an impression named for its child campaign, welcome_week or
        // welcome_year, after the parent's welcome_subscription.
        assertEquals(listOf("welcome_subscription", "welcome_week", "welcome_year"),
                server.eventsNamed("campaign_impression").map { it.at("impression", "campaign_name") })
        val trial = event("trial_activation")
        assertEquals("welcome_week", trial.at("impression", "campaign_name"))
        assertEquals("premium_week", trial.at("data", "product_info", "product_id"))
        assertEquals("4.99", trial.at("data", "product_info", "price"))
        assertEquals("EUR", event("paid_subscription_activation").at("data", "product_info", "currency"))
    }

    @Test
    fun clicksFailuresAndPurchasesOfACampaignAreTracked() {
        manager.setup()
        manager.provideCampaignFor("main_menu")
        manager.trackClick(GDFCampaignType.InApp.value)
        manager.trackImpressionFail(GDFCampaignType.InApp.value, "no network")
        manager.trackPurchaseClick(GDFCampaignType.InApp.value, "no_ads")
        manager.trackInApp("no_ads", "1.99", "USD")
        manager.trackExternalInApp("gems", "0.99", "USD")

        // Two clicks, one failure and two purchases make five; trackPurchaseClick arrives as the
        // second campaign_click, named after the child campaign.
        awaitEvents(5)
        assertEquals(listOf("starter_pack_offer", "starter_no_ads"),
                server.eventsNamed("campaign_click").map { it.at("impression", "campaign_name") })
        assertEquals("no network", event("campaign_impression_fail").at("data", "reason"))
        val purchases = server.eventsNamed("in_app_purchase")
        // The campaign's own purchase carries its impression; the external purchase carries only
        // the in-app status.
        assertEquals("starter_no_ads", purchases[0].at("impression", "campaign_name"))
        assertEquals("purchased", purchases[1].at("in_app_status"))
        assertFalse(purchases[1].has("impression"))
    }

    @Test
    fun eventsTrackedBeforeSetupArriveOnceAfterIt() {
        // Nothing is sent before setup, and "not json" as params leaves the early event without a
        // params key.
        manager.trackCustomEvent("early", "not json")
        manager.trackAppLaunch()
        Thread.sleep(200)
        assertEquals(0, server.events.size)

        manager.setup()
        manager.trackCustomEvent("late", "{}")
        // The two early events plus "late" make three, each sent once.
        awaitEvents(3)
        assertFalse(event("early").has("params"))
    }

    @Test
    fun eventsThatCantBeSentAreKeptForTheNextOne() {
        // Points LOCAL at port 1, where this send is expected to fail.
        System.setProperty(Environment.LOCAL_URL_PROPERTY, "http://localhost:1")
        manager.setup()
        manager.trackCustomEvent("offline", "{}")
        Thread.sleep(300)

        // With the working URL back, the next send also carries the kept offline event, so two
        // events arrive.
        System.setProperty(Environment.LOCAL_URL_PROPERTY, server.url)
        manager.trackCustomEvent("online", "{}")
        awaitEvents(2)
    }
}
