/*
 * Models the campaign kinds that Gson reads from the config. CampaignAdapterFactory picks the
 * concrete class from the "type" field. Each subclass passes its type, its info and any nested
 * campaigns up to Campaign. getChildCampaigns and the products getters build child and product
 * views from the nested campaigns each time they are called.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.utils.SubtypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * A campaign of the config; "type" picks its class (see CampaignAdapterFactory).
 */
@JsonAdapter(CampaignAdapterFactory::class)
open class Campaign internal constructor(
        @SerializedName("info")
        internal val info: CampaignInfo,
        @SerializedName("type")
        val type: CampaignType,
        @SerializedName("nested_campaigns")
        internal val nestedCampaigns: List<NestedCampaign>?) {

    /**
     * Delegates to info, so the name used for counters and offers is the info's name.
     */
    val name: String get() = info.name

    /**
     * One child a nested campaign, its id being the product id.
     */
    open fun getChildCampaigns(): List<ChildCampaign> =
            nestedCampaigns.orEmpty().map { ChildCampaign(it.productId, it.name) }
}

data class ChildCampaign(val id: String, val name: String)

internal open class SubscriptionCampaign(
        type: CampaignType,
        info: CampaignInfo,
        @SerializedName("creative")
        val creative: CustomCreative,
        nestedCampaigns: List<NestedCampaign>) : Campaign(info, type, nestedCampaigns) {

    /**
     * Builds a new list through Product.createFrom on each read.
     */
    val products: List<Product> get() = nestedCampaigns.orEmpty().map { Product.createFrom(it) }
}

internal open class InAppCampaign(
        type: CampaignType,
        info: CampaignInfo,
        @SerializedName("creative")
        val creative: Creative,
        nestedCampaigns: List<NestedCampaign>) : Campaign(info, type, nestedCampaigns) {

    val products: List<InAppProduct>
        get() = nestedCampaigns.orEmpty().map {
            // A missing product context becomes an empty map, and a missing type becomes
            // CONSUMABLE.
            InAppProduct(it.productId, it.productContext ?: emptyMap(), it.type ?: ProductType.CONSUMABLE)
        }
}

/**
 * Its offer name is the campaign name, so LtoPrefsStorage counters and completion times are keyed
 * by that name.
 */
internal class LtoInAppCampaign(
        type: CampaignType,
        info: CampaignInfo,
        creative: Creative,
        nestedCampaigns: List<NestedCampaign>,
        override val ltoContext: LtoContext) : InAppCampaign(type, info, creative, nestedCampaigns), LtoCampaign {

    override fun getOfferName() = name
}

/**
 * Both interstitial and rewarded_video map to this class. No nested campaigns are passed, so it
 * has no children.
 */
internal class InterstitialCampaign(
        type: CampaignType,
        info: CampaignInfo,
        @SerializedName("splash")
        val splash: CustomCreative?) : Campaign(info, type, null)

internal class BannerCampaign(
        type: CampaignType,
        info: CampaignInfo,
        @SerializedName("position")
        val position: String?) : Campaign(info, type, null)

/**
 * PromoCampaign has no nested campaigns. LtoCampaignManager completes such an offer when its
 * PromoApp destination's package is installed.
 */
internal open class PromoCampaign(
        type: CampaignType,
        info: CampaignInfo,
        @SerializedName("creative")
        val creative: Creative,
        @SerializedName("destination")
        val destination: PromoDestination) : Campaign(info, type, null)

/**
 * This class does not extend Campaign and has no entry in the factory map.
 */
internal class SubscriptionButtonCampaign(
        @SerializedName("product_id")
        val productId: String,
        @SerializedName("name")
        val name: String)

/**
 * Keys are the rawValue strings, so they match the JSON "type" values. rate_review, lto_inapp,
 * lto_subscription, lto_cross_promo and unknown have no entry here.
 */
internal class CampaignAdapterFactory : SubtypeAdapterFactory(Campaign::class.java, "type", mapOf(
        CampaignType.SUBSCRIPTION.rawValue to SubscriptionCampaign::class.java,
        CampaignType.MULTI_SUBSCRIPTION.rawValue to MultiSubscriptionCampaign::class.java,
        CampaignType.INTERSTITIAL.rawValue to InterstitialCampaign::class.java,
        CampaignType.REWARDED_VIDEO.rawValue to InterstitialCampaign::class.java,
        CampaignType.BANNER.rawValue to BannerCampaign::class.java,
        CampaignType.INAPP.rawValue to InAppCampaign::class.java,
        CampaignType.CROSS_PROMO.rawValue to PromoCampaign::class.java,
        CampaignType.EXTERNAL.rawValue to PromoCampaign::class.java))
