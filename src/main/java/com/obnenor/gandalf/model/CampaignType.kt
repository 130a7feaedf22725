/*
 * Lists the campaign types. Each constant's @SerializedName and rawValue carry the same string, so
 * Gson's enum form and the keys of CampaignAdapterFactory stay equal.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * rawValue is the campaign type as the config and the server name it.
 */
enum class CampaignType(val rawValue: String) {
    /**
     * Changing a type string means changing the annotation and rawValue together.
     */
    @SerializedName("subscription") SUBSCRIPTION("subscription"),
    @SerializedName("multi_subscription") MULTI_SUBSCRIPTION("multi_subscription"),
    @SerializedName("interstitial") INTERSTITIAL("interstitial"),
    @SerializedName("rate_review") RATE_REVIEW("rate_review"),
    @SerializedName("external") EXTERNAL("external"),
    @SerializedName("cross_promo") CROSS_PROMO("cross_promo"),
    @SerializedName("rewarded_video") REWARDED_VIDEO("rewarded_video"),
    @SerializedName("banner") BANNER("banner"),
    @SerializedName("inapp") INAPP("inapp"),
    @SerializedName("lto_inapp") LTO_INAPP("lto_inapp"),
    @SerializedName("lto_subscription") LTO_SUBSCRIPTION("lto_subscription"),
    @SerializedName("lto_cross_promo") LTO_CROSS_PROMO("lto_cross_promo"),
    /**
     * UNKNOWN has no class in CampaignAdapterFactory's map.
     */
    @SerializedName("unknown") UNKNOWN("unknown")
}
