/*
 * Tests how the provider picks a campaign for an event. Native elements declare the allowed params
 * of each event. Campaigns are filtered by params, subscription state, app version, referrer,
 * purchases and session or interval limits. Campaigns are tried in config order, so the first one
 * that passes wins. Config limits can be injected to test one cap at a time. show() provides a
 * campaign and records an impression, which is what feeds the caps.
 */
package com.obnenor.gandalf

import android.app.Activity
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProviderTest : TestSupport() {

    /**
     * Builds a campaign with a custom creative and no nested campaigns. Only its info differs
     * between uses.
     */
    private fun campaign(type: String, info: String) =
            """{"type": "$type", "info": $info, "creative": {"type": "custom", "screen_id": "s"}, "nested_campaigns": []}"""

    /**
     * "start" accepts only "from" and "menu" accepts only "tab". Any other param name counts as
     * invalid. The "shop" campaigns are listed with the most restricted first and "plain" last, so
     * "plain" wins only when the others are filtered out.
     */
    private fun config(limits: String = "{}") = """{"limits": $limits,
        "native_elements": [{"name": "start", "params": [{"name": "from"}]}, {"name": "menu", "params": [{"name": "tab"}]}],
        "campaigns": [
          ${campaign("subscription", """{"name": "sub_menu", "events": ["start"], "params": {"from": "menu"}, "subscription_states": ["inactive"]}""")},
          ${campaign("subscription", """{"name": "sub_any", "events": ["start"], "subscription_states": ["inactive"]}""")},
          {"type": "interstitial", "info": {"name": "capped", "events": ["level"], "impressions_per_session": 1}},
          {"type": "interstitial", "info": {"name": "ad", "events": ["level"]}},
          ${campaign("inapp", """{"name": "vip", "events": ["shop"], "min_version": "2.0", "max_version": "3"}""")},
          ${campaign("inapp", """{"name": "ref", "events": ["shop"], "referrer": "friend"}""")},
          ${campaign("inapp", """{"name": "buyer", "events": ["shop"], "in_app_statuses": ["purchased"]}""")},
          ${campaign("inapp", """{"name": "plain", "events": ["shop"]}""")}]}"""

    /**
     * Changes the version name the package manager reports. Managers built after this call see the
     * new version.
     */
    private fun setVersion(version: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = version
    }

    /**
     * Records the impression only when a campaign came back, so a null result leaves the counters
     * unchanged.
     */
    private fun GandalfManager.show(event: String, type: GDFCampaignType): String? =
            provideCampaignFor(event)?.name?.also { trackImpression(type.value) }

    @Test
    fun theEventAndItsParamsPickTheCampaign() {
        val gandalf = gandalf("own.json", config())
        // from=menu matches "sub_menu", which comes first. from=shop fails its param filter and
        // falls to "sub_any", which has no params.
        assertEquals("sub_menu", gandalf.campaign("start", mapOf("from" to "menu"))?.name)
        assertEquals("sub_any", gandalf.campaign("start", mapOf("from" to "shop"))?.name)
        assertEquals("plain", gandalf.campaign("shop")?.name)
        // "menu" is a declared native element, but no campaign listens to it.
        assertNull(gandalf.campaign("menu"))
    }

    @Test
    fun aSubscriptionCampaignStopsOnceTheSubscriptionIsActive() {
        val manager = manager("own.json", config())
        assertEquals("sub_any", manager.provideCampaignFor("start")?.name)
        // Both subscription campaigns target only the "inactive" state, so an active subscription
        // leaves "start" with nothing.
        manager.subscriptionStatus = SubscriptionState.ACTIVE
        assertNull(manager.provideCampaignFor("start"))
    }

    @Test
    fun versionRangeAndReferrerFollowTheSettings() {
        setVersion("2.1")
        // 2.1 lies within "2.0" to "3". 3.0.1 is above "3", so "vip" drops out.
        assertEquals("vip", manager("own.json", config()).provideCampaignFor("shop")?.name)
        setVersion("3.0.1")
        assertEquals("plain", manager("own.json", config()).provideCampaignFor("shop")?.name)

        setVersion("1.5")
        val manager = manager("own.json", config())
        assertEquals("plain", manager.provideCampaignFor("shop")?.name)
        // The referrer is honoured whether it is set before init or on a running manager.
        val early = GandalfManager().apply { referrerId = "friend"; init(app, "test_app", "own.json") }
        assertEquals("ref", early.provideCampaignFor("shop")?.name)
        manager.referrerId = "friend"
        assertEquals("ref", manager.provideCampaignFor("shop")?.name)
    }

    @Test
    fun anInterstitialWaitsForItsInterval() {
        val manager = manager("own.json", config("""{"interstitial_interval": 0.4}"""))
        // "capped" allows one impression per session. For the 0.4 s interval after that
        // impression, no interstitial is given. Afterwards "ad" is next, since "capped" is spent.
        assertEquals("capped", manager.show("level", GDFCampaignType.Interstitial))
        assertNull(manager.provideCampaignFor("level"))
        Thread.sleep(450)
        assertEquals("ad", manager.provideCampaignFor("level")?.name)
    }

    @Test
    fun globalLimitsHoldAcrossCampaigns() {
        // A session cap of 1 impression across all types blocks "shop" after one subscription
        // impression.
        val capped = manager("own.json", config("""{"impression_per_session": 1}"""))
        assertEquals("sub_any", capped.show("start", GDFCampaignType.Subscription))
        assertNull(capped.provideCampaignFor("shop"))

        // A global interval of 0.4 s blocks every campaign until 450 ms have passed.
        val spaced = manager("own.json", config("""{"global_interval": 0.4}"""))
        assertEquals("sub_any", spaced.show("start", GDFCampaignType.Subscription))
        assertNull(spaced.provideCampaignFor("shop"))
        Thread.sleep(450)
        assertEquals("plain", spaced.provideCampaignFor("shop")?.name)
    }

    @Test
    fun sessionCapsStopCampaignsUntilTheNextSession() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Two interstitial impressions per session, across both interstitial campaigns.
        val manager = manager("own.json", config("""{"interstitial_per_session": 2}"""))
        manager.setup()
        assertEquals("capped", manager.show("level", GDFCampaignType.Interstitial))
        assertEquals("ad", manager.show("level", GDFCampaignType.Interstitial))
        assertNull(manager.provideCampaignFor("level"))

        // Stopping and restarting the activity starts a new session, so the session caps reset and
        // "capped" is offered again.
        activity.pause().stop()
        activity.start().resume()
        assertEquals("capped", manager.provideCampaignFor("level")?.name)
    }

    @Test
    fun anInvalidEventOrParamIsReportedWhenNoCampaignComes() {
        val gandalf = gandalf("own.json", config())
        gandalf.initialSetup()
        // "page" is not a declared param of "menu", and "unknown" is not a declared event. Both
        // are reported. The call with "tab" is valid and adds no third report, so exactly two
        // events are expected.
        assertNull(gandalf.campaign("menu", mapOf("page" to 1)))
        assertNull(gandalf.campaign("unknown"))
        gandalf.campaign("menu", mapOf("tab" to 1))

        await { server.eventsNamed("invalid_native_element").size == 2 }
        val reported = server.eventsNamed("invalid_native_element")[0].getAsJsonObject("params")
        assertEquals("menu", reported.get("event").asString)
        // The first report names the event and lists the offending param names.
        assertEquals("page", reported.getAsJsonArray("params")[0].asString)
        assertTrue(ShadowLog.getLogsForTag("[Gandalf]").any { it.msg.contains("Invalid native element found event=unknown") })
    }

    @Test
    fun anInAppPurchaseIsKeptAndTargeted() {
        val manager = manager("own.json", config())
        // The price is passed as a string here. The purchase of "coins" makes "buyer", which
        // targets "purchased", win over "plain".
        manager.trackInApp("coins", "0.99", "USD")
        assertTrue(manager.hasProcessedPurchase("coins"))
        assertEquals("buyer", manager.provideCampaignFor("shop")?.name)

        // A new manager built on the same storage still knows the purchase.
        val nextLaunch = manager("own.json", config())
        assertTrue(nextLaunch.hasProcessedPurchase("coins"))
        assertEquals("buyer", nextLaunch.provideCampaignFor("shop")?.name)
    }

    @Test
    fun theLastImpressionCarriesTheCountAndTheSession() {
        val manager = manager("own.json", config())
        manager.setup()
        assertNull(manager.getLastImpression(GDFCampaignType.Subscription.value, "sub_any", "start"))
        manager.show("start", GDFCampaignType.Subscription)
        manager.show("start", GDFCampaignType.Subscription)

        val impression = manager.getLastImpression(GDFCampaignType.Subscription.value, "sub_any", "start")!!
        assertEquals(2, impression.impressionCount)
        // The count sums both impressions. The session number is 1 after this setup().
        assertEquals(1, impression.sessionNumber)
    }
}
