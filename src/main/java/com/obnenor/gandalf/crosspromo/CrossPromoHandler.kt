/*
 * Forwards cross-promotion store openings to AppsFlyer's CrossPromotionHelper, turning an optional
 * impression into the parameter map it takes and tagging that map with the client id.
 */
package com.obnenor.gandalf.crosspromo

import android.content.Context
import com.obnenor.gandalf.model.Impression
import com.appsflyer.share.CrossPromotionHelper

object CrossPromoHandler {

    /**
     * Proxies the call to the AppsFlyer cross promotion helper.
     */
    fun trackAndOpenStore(
        context: Context,
        packageName: String,
        campaignName: String,
        clientId: String,
        impression: Impression? = null
    ) {
        // The impression's map is copied into a mutable one, or an empty map is used when there is
        // no impression, so af_sub1 can be added.
        val params = impression?.getMapRepresentation()?.toMutableMap()
                ?: mutableMapOf()
        // Set after copying, so it overrides any af_sub1 the impression supplied.
        params["af_sub1"] = clientId
        trackAndOpenStore(context, packageName, campaignName, params)
    }

    private fun trackAndOpenStore(
            context: Context,
            packageName: String,
            campaignId: String,
            params: MutableMap<String, String>
    ) {
        CrossPromotionHelper.trackAndOpenStore(context, packageName, campaignId, params)
    }
}
