/*
 * Checks that the singleton manager, after init with the bundled "tower_defence" config and no
 * setup, serves the bundled subscription campaign for "app_start" and records it as the current
 * subscription campaign. It also checks the interstitial interval read from the limits.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GandalfManagerTest : TestSupport() {

    @Test
    fun providesTheBundledCampaignForAnEvent() {
        GandalfManager.instance.init(app, "tower_defence", "gandalf_config.json", null)
        val manager = GandalfManager.instance

        // The cast fails the test unless the bundled campaign for "app_start" is a subscription
        // campaign.
        val campaign = manager.provideCampaignFor("app_start") as GDFSubscriptionCampaign
        assertEquals("welcome_subscription", campaign.name)
        assertEquals(GDFCampaignType.Subscription, campaign.type)
        assertEquals("subscription_screen", campaign.screen.screenId)
        assertEquals("welcome_subscription", manager.currentSubscriptionCampaign?.name)
        // A delta of 0.0 demands the exact value 30.0.
        assertEquals(30.0, manager.limits.interstitialInterval, 0.0)
    }
}
