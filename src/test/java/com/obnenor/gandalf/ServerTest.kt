/*
 * Tests the server side of the SDK. Setup authorises once and loads campaigns. Loaded campaigns
 * are restored from storage on the next launch. update() picks up a changed context. A refused
 * token is renewed once. The geo-IP flag and the environment can be changed at run time. Most
 * tests start from setUp(), which waits until the server's "server_subscription" replaces the
 * bundled campaign. The server helper lets a test rewrite the context, forget its tokens and
 * inspect authorizations and campaign requests.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest : TestSupport() {

    /**
     * A server context with one subscription campaign named by the test, bound to "app_start".
     */
    private fun context(name: String) = """{"campaigns": [{"type": "subscription",
        "info": {"name": "$name", "events": ["app_start"]},
        "creative": {"type": "custom", "screen_id": "s"}, "nested_campaigns": []}]}"""

    private fun setUp(): Gandalf = gandalf("gandalf_config.json", appName = "tower_defence").apply {
        initialSetup()
        await { campaign("app_start")?.name == "server_subscription" }
    }

    @Test
    fun setupAuthorizesOnceAndLoadsTheServersCampaigns() {
        val manager = GandalfManager()
        manager.environment = Environment.LOCAL
        manager.init(app, "tower_defence", "gandalf_config.json")
        // Before setup() the bundled campaign answers.
        assertEquals("welcome_subscription", manager.provideCampaignFor("app_start")?.name)

        manager.setup()
        await { manager.provideCampaignFor("app_start")?.name == "server_subscription" }
        assertEquals(1, server.authorizations.size)
        assertEquals("tower_defence", server.campaignRequests[0].get("app_name").asString)
        // The request names the app and lists "subscription" first among the default campaign
        // types in use.
        assertEquals("subscription", server.campaignRequests[0].getAsJsonArray("used_default_campaign_types")[0].asString)
    }

    @Test
    fun theNextLaunchRestoresTheLoadedCampaigns() {
        setUp()
        // Waits for the context to reach storage, so the next instance has something to restore.
        await { CampaignsStorage(app).campaignsContext != null }

        // This instance is never set up, so "server_subscription" can only come from storage.
        val nextLaunch = Gandalf(app, "tower_defence", "gandalf_config.json")
        assertEquals("server_subscription", nextLaunch.campaign("app_start")?.name)
    }

    @Test
    fun updateLoadsChangedCampaigns() {
        val gandalf = setUp()
        server.putContext("tower_defence", context("changed"))

        gandalf.update()
        await { gandalf.campaign("app_start")?.name == "changed" }
    }

    @Test
    fun aRefusedTokenIsRenewedOnceAndTheLoadSucceeds() {
        val gandalf = setUp()
        server.forgetTokens()
        server.putContext("tower_defence", context("after_renewal"))

        gandalf.update()
        await { gandalf.campaign("app_start")?.name == "after_renewal" }
        // The second authorization is the renewal after the refused token, and the load still
        // returns the new context.
        assertEquals(2, server.authorizations.size)
    }

    @Test
    fun turningOffGeoIpAuthorizesAgainWithTheFlag() {
        val gandalf = setUp()

        // Changing the flag triggers a new authorization that carries it.
        gandalf.turnOffGeoIP = true
        await { server.authorizations.size == 2 }
        assertTrue(server.authorizations[1].get("turn_off_geo_ip").asBoolean)

        // Setting the same value again must not authorise again. The 300 ms sleep gives a stray
        // request time to show up.
        gandalf.turnOffGeoIP = true
        Thread.sleep(300)
        assertEquals(2, server.authorizations.size)
    }

    @Test
    fun switchingTheEnvironmentReloadsFromTheNewAddress() {
        val gandalf = Gandalf(app, "tower_defence", "gandalf_config.json")
        gandalf.initialSetup()
        // Without a change, the environment is PROD.
        assertEquals(Environment.PROD, gandalf.environment)

        // Switching to LOCAL loads from the local server with a single authorization.
        gandalf.environment = Environment.LOCAL
        await { gandalf.campaign("app_start")?.name == "server_subscription" }
        assertEquals(1, server.authorizations.size)
    }

    @Test
    fun storageKeepsEveryCampaignCreativeAndDestinationClass() {
        val json = """{"campaigns": [
            {"type": "inapp", "info": {"name": "a"}, "creative": {"type": "alert", "message": "m", "close_button": "c"}, "nested_campaigns": []},
            {"type": "inapp", "info": {"name": "n"}, "creative": {"type": "notification", "message": "m", "close_button": "c"}, "nested_campaigns": []},
            {"type": "cross_promo", "info": {"name": "p"}, "creative": {"type": "image", "image": "i"}, "destination": {"type": "app", "packageName": "x"}},
            {"type": "external", "info": {"name": "l"}, "creative": {"type": "image", "image": "i"}, "destination": {"type": "link", "link": "https://x"}},
            {"type": "subscription", "info": {"name": "s"}, "creative": {"type": "custom", "screen_id": "s"}, "nested_campaigns": []}],
          "spots": [{"name": "spot", "campaigns": [{"campaignType": "lto_inapp", "type": "inapp", "info": {"name": "o"},
            "creative": {"type": "alert", "message": "m", "close_button": "c"}, "nested_campaigns": [], "ltoContext": {"duration": 5}}]}]}"""
        // Saves through Gson and reads back with a new storage instance. The cast on each element
        // checks that its concrete class survived the round trip.
        CampaignsStorage(app).save(Gson().fromJson(json, CampaignsContext::class.java))

        val context = CampaignsStorage(app).campaignsContext!!
        val campaigns = context.campaigns!!
        assertTrue((campaigns[0] as InAppCampaign).creative is SystemAlertCreative)
        assertTrue((campaigns[1] as InAppCampaign).creative is NotificationAlertCreative)
        assertEquals(PromoApp("x"), (campaigns[2] as PromoCampaign).destination)
        assertTrue((campaigns[3] as PromoCampaign).creative is ImageCreative)
        assertEquals(PromoLink("https://x"), (campaigns[3] as PromoCampaign).destination)
        assertTrue(campaigns[4] is SubscriptionCampaign)
        // The ltoContext inside a spot campaign is kept too, with the duration 5 read back as a
        // Long.
        assertEquals(5L, (context.spots!![0].campaigns!![0] as LtoInAppCampaign).ltoContext.duration)
    }
}
