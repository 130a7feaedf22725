/*
 * Checks the content lists, products and cross-promotion store opening that the manager serves
 * from the bundled "gandalf_config.json" of "tower_defence". One test calls setup() and expects
 * the local server's context to replace both content and products. Each test gets a fresh manager
 * from the field initialiser. Content comes back as a JSON array string, and ids() reduces it to
 * one string field per element so whole lists can be compared in order.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.crosspromo.CrossPromoHandler
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ContentTest : TestSupport() {

    /**
     * The environment is assigned before init, so the later setup() in
     * aLoadedContextReplacesContentAndProducts talks to the local server instead of the default
     * address.
     */
    private val manager = GandalfManager().apply {
        environment = Environment.LOCAL
        init(app, "tower_defence", "gandalf_config.json")
    }

    /**
     * Parses the array and reads one field of each element as a string. An element without that
     * key gives null from get, and asString on it throws, which fails the test.
     */
    private fun ids(json: String, key: String = "id") =
            (JsonParser.parseString(json) as JsonArray).map { it.asJsonObject.get(key).asString }

    @Test
    fun contentIsNarrowedByTagsAndOrderedByDate() {
        // Without tags, both articles come back, "welcome" first, and it is also the earliest.
        // With the tags "event" and "season", only "season_1" is left.
        assertEquals(listOf("welcome", "season_1"), ids(manager.getContentList("news", "articles")))
        assertEquals(listOf("season_1"), ids(manager.getContentList("news", "articles", listOf("event", "season"))))
        assertEquals("welcome", manager.getEarliestContent("news", "articles")?.id)
        assertEquals("""{"title":"Season 1 begins"}""", manager.getLatestContent("news", "articles")?.data)
        // A group with no content gives the string "[]", not null. getLatestContent for the
        // unknown group "offers" gives null.
        assertEquals("[]", manager.getContentList("news", "videos"))
        assertNull(manager.getLatestContent("offers", "articles"))
    }

    @Test
    fun aLoadedContextReplacesContentAndProducts() {
        manager.setup()
        // After setup() the latest article becomes "season_2", so the loaded context has replaced
        // the bundled articles. The product lists are replaced as well, each holding exactly one
        // product.
        await { manager.getLatestContent("news", "articles")?.id == "season_2" }
        assertEquals(listOf("coins_500"), ids(manager.inAppProducts, "productId"))
        assertEquals(listOf("premium_month"), ids(manager.subscriptionProducts, "productId"))
    }

    /**
     * The target class for parsedContext. Its field name must match the key in the subscription
     * product's context, or the parsed value stays unset.
     */
    class Period(val period: String)

    @Test
    fun productsCarryTheirTypeAndContext() {
        val inApps = JsonParser.parseString(manager.inAppProducts).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("coins_100", "no_ads"), inApps.map { it.get("productId").asString })
        /**
         * The product type is serialised as a number: 0 for the consumable "coins_100" and 1 for
         * "no_ads". The context object keeps its own keys, such as "coins".
         */
        assertEquals(listOf(0, 1), inApps.map { it.get("productType").asInt })
        assertEquals(100, inApps[0].getAsJsonObject("productContext").get("coins").asInt)

        /**
         * single() fails unless the bundled config holds exactly one subscription product.
         */
        val subscription = Gandalf(app, "tower_defence", "gandalf_config.json").subscriptionProducts.single()
        assertEquals("week", subscription.parsedContext(Period::class.java)?.period)
    }

    @Test
    fun crossPromotionOpensTheStoreWithTheImpressionAndTheClientId() {
        // The store URL comes from the package name. The logged tracking line is expected to carry
        // the client id as af_sub1 and the count 2 taken from this impression.
        val impression = Impression("merge_promo", CampaignType.CROSS_PROMO, "main_menu", null, false, 1, 2, null)
        CrossPromoHandler.trackAndOpenStore(app, "com.example.merge", "merge_promo", "client_1", impression)

        assertEquals("market://details?id=com.example.merge", shadowOf(app).nextStartedActivity.dataString)
        val logged = ShadowLog.getLogsForTag("CrossPromotionHelper").single().msg
        assertTrue(logged, logged.contains("af_sub1=client_1") && logged.contains("impression_count=2"))
    }
}
