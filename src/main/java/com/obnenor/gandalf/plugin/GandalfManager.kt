/*
 * Adapts the Gandalf client to a plugin interface that passes plain strings, ints and JSON text.
 * It converts those inputs to the client's types and turns results back into plugin models or
 * JSON. Settings assigned before init() are kept in fields and copied onto the client once init()
 * creates it. Most other calls go through the gandalf getter, so init() must come first.
 * provideCampaignFor fills a per-type campaign cache, which the current* getters and the present
 * methods read. A click on a promo campaign records its destination, and openCampaignDestination
 * later reads it.
 */
package com.obnenor.gandalf.plugin

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFContentItem
import com.obnenor.gandalf.plugin.model.GDFLimits
import com.obnenor.gandalf.plugin.model.getMapToGDFContentItem
import com.obnenor.gandalf.plugin.model.getMapToGDFLimits
import com.obnenor.gandalf.plugin.model.getMapType
import com.obnenor.gandalf.plugin.model.campaigns.GDFBannerCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFDestinationType
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFInterstitialCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFMultiSubscriptionCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoDestination
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import com.obnenor.gandalf.presenter.CampaignPresenterCallback
import com.obnenor.gandalf.presenter.SimpleCampaignPresenter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt

@Suppress("unused", "MemberVisibilityCanBePrivate")
internal class GandalfManager {

    /**
     * Stays null until init() runs, and isInitialized reports exactly that.
     */
    private var client: Gandalf? = null

    /**
     * The field always stores the new value so init() can copy it later. A null is never
     * forwarded: `?: return` exits the setter, so setting null after init leaves the client's
     * environment unchanged.
     */
    var environment: Environment? = null
        set(value) {
            field = value
            client?.environment = value ?: return
        }

    /**
     * Same rule as environment: a null status is kept locally but not pushed to an existing
     * client.
     */
    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            field = value
            client?.subscriptionStatus = value ?: return
        }

    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            client?.isLoggingEnabled = value
        }

    /**
     * Unlike environment and subscriptionStatus, a null here is forwarded to an existing client.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            client?.referrerId = value
        }

    // Fails when init() has not been called yet.
    private val gandalf
        get() = client ?: throw IllegalStateException("")

    /**
     * Uses the nullable client rather than the gandalf getter, so before init this returns an
     * empty JSON array "[]" instead of throwing.
     */
    val inAppProducts: String
        get() = (client?.inappProducts?.map {
            GDFInAppProduct.from(it)
        } ?: listOf()).getJsonString()

    /**
     * Works before init like inAppProducts; the products are serialized without conversion to a
     * plugin model.
     */
    val subscriptionProducts: String
        get() = (client?.subscriptionProducts ?: listOf()).getJsonString()

    /**
     * Goes through the gandalf getter, so it throws before init.
     */
    val clientId: String
        get() = gandalf.clientId

    val limits: GDFLimits
        get() = gandalf.limits.getMapToGDFLimits()

    val isInitialized: Boolean
        get() = client != null

    fun init(
        application: Application,
        appName: String,
        defaultConfig: String,
        clientId: String? = null
    ) {
        // A repeated init keeps the first client and ignores all new arguments.
        if (isInitialized) {
            Log.d(TAG, "Gandalf sdk already initialized.")
            return
        }

        client = Gandalf(application, appName, defaultConfig, clientId)
        // Copies the settings stored before init onto the new client; null ones are skipped, and
        // isLoggingEnabled is always applied because it cannot be null.
        environment?.let { client?.environment = it }
        subscriptionStatus?.let { client?.subscriptionStatus = it }
        referrerId?.let { client?.referrerId = it }
        client?.isLoggingEnabled = isLoggingEnabled

        Log.d(TAG, "Gandalf sdk initialization complete.")
    }

    fun setup() = gandalf.initialSetup()

    fun update() = gandalf.update()

    /**
     * The plugin's int type goes through GDFCampaignType.from and then getMapType to reach the
     * client's CampaignType; the track* methods below convert it the same way.
     */
    fun getLastImpression(campaignType: Int, campaignName: String, event: String): Impression? =
        gandalf.getLastImpression(GDFCampaignType.from(campaignType).getMapType(), campaignName, event)


    fun hasProcessedPurchase(product: String): Boolean =
        gandalf.hasProcessedPurchase(product)

    /**
     * Holds at most one campaign per type, so each new campaign replaces the earlier one of its
     * type.
     */
    private val currentCampaigns = mutableMapOf<GDFCampaignType, Campaign>()

    /**
     * The raw campaign is cached under its type before being converted; when the client has no
     * campaign for the event, nothing is cached and null is returned.
     */
    fun provideCampaignFor(event: String): GDFCampaign? = gandalf.campaign(event)?.also {
        val type = GDFCampaignType.from(it.type)
        currentCampaigns[type] = it
    }?.run(GDFCampaign::from)

    /**
     * Returns null when no campaign of this type is cached or the cached one is of another class;
     * each read builds a new plugin object.
     */
    val currentInterstitialCampaign: GDFInterstitialCampaign?
        get() = (currentCampaigns[GDFCampaignType.Interstitial] as? InterstitialCampaign)?.run {
            GDFInterstitialCampaign.from(this)
        }

    val currentSubscriptionCampaign: GDFSubscriptionCampaign?
        get() = (currentCampaigns[GDFCampaignType.Subscription] as? SubscriptionCampaign)?.run {
            GDFSubscriptionCampaign.from(this)
        }

    val currentMultiSubscriptionCampaign: GDFMultiSubscriptionCampaign?
        get() = (currentCampaigns[GDFCampaignType.MultiSubscription] as? MultiSubscriptionCampaign)?.run {
            GDFMultiSubscriptionCampaign.from(this)
        }

    val currentInAppCampaign: GDFInAppCampaign?
        get() = (currentCampaigns[GDFCampaignType.InApp] as? InAppCampaign)?.run {
            GDFInAppCampaign.from(this)
        }

    val currentCrossPromoCampaign: GDFPromoCampaign?
        get() = (currentCampaigns[GDFCampaignType.CrossPromo] as? PromoCampaign)?.run {
            GDFPromoCampaign.from(this)
        }

    /**
     * External and CrossPromo campaigns are both PromoCampaign instances, cached under separate
     * keys.
     */
    val currentExternalCampaign: GDFPromoCampaign?
        get() = (currentCampaigns[GDFCampaignType.External] as? PromoCampaign)?.run {
            GDFPromoCampaign.from(this)
        }

    val currentBannerCampaign: GDFBannerCampaign?
        get() = (currentCampaigns[GDFCampaignType.Banner] as? BannerCampaign)?.run {
            GDFBannerCampaign.from(this)
        }

    /**
     * Created on the first present or close call, then reused so closePresentedInAppCampaign
     * reaches the same presenter.
     */
    private val campaignsPresenter by lazy {
        SimpleCampaignPresenter()
    }

    /**
     * Filled only when a promo campaign is clicked and never cleared, so openCampaignDestination
     * can reopen the last clicked destination of a type.
     */
    private val currentPromoDestinations = mutableMapOf<GDFCampaignType, GDFPromoDestination>()

    /**
     * A null tag list is sent as an empty list; the result is returned as a JSON array string.
     */
    fun getContentList(group: String, key: String, tags: List<String>? = null): String {
        return gandalf.getContentList(group, key, tags ?: listOf()).getJsonString()
    }

    fun getEarliestContent(group: String, key: String): GDFContentItem? =
        gandalf.getEarliestContent(group, key)?.getMapToGDFContentItem()

    fun getLatestContent(group: String, key: String): GDFContentItem? =
        gandalf.getLatestContent(group, key)?.getMapToGDFContentItem()

    fun trackAppLaunch() = gandalf.trackAppLaunch()

    /**
     * Malformed JSON makes parseMapFromString log and return null, and that null map is passed to
     * the client.
     */
    fun trackSessionStart(params: String) {
        gandalf.trackSessionStart(Gson().parseMapFromString(params))
    }

    fun trackSessionStop(params: String) {
        gandalf.trackSessionStop(Gson().parseMapFromString(params))
    }

    fun trackCustomEvent(event: String, params: String) {
        gandalf.trackCustomEvent(event, Gson().parseMapFromString(params))
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        gandalf.trackSubscriptionActivation(isTrial, productId, price, currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        gandalf.trackInApp(productId, price, currency)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String) {
        gandalf.trackExternalInApp(productId, price, currency)
    }

    fun trackImpression(campaignType: Int) {
        gandalf.trackImpression(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackImpressionWithInfo(campaignType: Int, info: String) {
        // The element type is given explicitly because trackImpression's second parameter does not
        // fix T here.
        val parsedInfo = Gson().parseMapFromString<Any>(info)
        gandalf.trackImpression(GDFCampaignType.from(campaignType).getMapType(), parsedInfo)
    }

    fun trackImpressionFail(campaignType: Int, reason: String) {
        gandalf.trackImpressionFail(GDFCampaignType.from(campaignType).getMapType(), reason)
    }

    fun trackClick(campaignType: Int) {
        gandalf.trackClick(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackPurchaseClick(campaignType: Int, productId: String) {
        gandalf.trackPurchaseClick(GDFCampaignType.from(campaignType).getMapType(), productId)
    }

    /**
     * onComplete(true) reports a click, and onComplete(false) reports a close.
     */
    interface PresentCampaignCallback {
        fun onComplete(isClicked: Boolean)
    }

    fun presentInAppCampaign(activity: Activity, campaignName: String, timeout: Double, callback: PresentCampaignCallback) {
        // If no in-app campaign is cached, or its name differs from campaignName, the method
        // returns without calling callback.
        val campaign = (currentCampaigns[GDFCampaignType.InApp] as? InAppCampaign) ?: return
        if (campaign.name != campaignName) return

        // Clicks and impression results are forwarded to the client's tracking, and a close is
        // reported to the caller.
        val presenterCallback = object : CampaignPresenterCallback {
            override fun onCampaignClick(campaignType: CampaignType) {
                gandalf.trackClick(campaignType)
            }
            override fun onCampaignClose(campaignType: CampaignType) {
                callback.onComplete(false)
            }
            override fun onCampaignImpression(campaignType: CampaignType, additionalInfo: Map<String, Any>) {
                gandalf.trackImpression(campaignType, additionalInfo)
            }
            override fun onCampaignImpressionFail(campaignType: CampaignType, reason: String) {
                gandalf.trackImpressionFail(campaignType, reason)
            }
        }

        // The timeout is rounded to whole units, so 2.4 becomes 2 and 2.5 becomes 3; roundToInt
        // throws for NaN. The trailing lambda runs on click and reports true.
        campaignsPresenter.presentInAppCampaign(
            activity,
            campaign,
            timeout.roundToInt(),
            presenterCallback) {
            callback.onComplete(true)
        }
    }

    fun closePresentedInAppCampaign() = campaignsPresenter.closePresentedDialog()

    /**
     * campaignType selects which cached promo to show, normally CrossPromo or External; a missing
     * campaign or a name mismatch returns silently, as in presentInAppCampaign.
     */
    fun presentPromoCampaign(activity: Activity, campaignType: Int, campaignName: String, timeout: Double, callback: PresentCampaignCallback) {
        val type = GDFCampaignType.from(campaignType)
        val campaign = (currentCampaigns[type] as? PromoCampaign) ?: return
        if (campaign.name != campaignName) return

        // The click lambda stores the destination before calling onComplete(true), so a caller
        // that opens the destination from onComplete finds it.
        campaignsPresenter.presentPromoCampaign(
            activity,
            campaign,
            timeout.roundToInt(),
            object : CampaignPresenterCallback {
                override fun onCampaignClick(campaignType: CampaignType) {
                    gandalf.trackClick(campaignType)
                }
                override fun onCampaignClose(campaignType: CampaignType) {
                    callback.onComplete(false)
                }
                override fun onCampaignImpression(campaignType: CampaignType, additionalInfo: Map<String, Any>) {
                    gandalf.trackImpression(campaignType, additionalInfo)
                }
                override fun onCampaignImpressionFail(campaignType: CampaignType, reason: String) {
                    gandalf.trackImpressionFail(campaignType, reason)
                }
            }) { destination ->
            currentPromoDestinations[type] = GDFPromoDestination.from(destination)
            callback.onComplete(true)
        }
    }

    /**
     * Does nothing if no promo of this type has been clicked yet.
     */
    fun openCampaignDestination(context: Context, campaignType: Int) {
        val type = GDFCampaignType.from(campaignType)
        val destination = currentPromoDestinations[type] ?: return

        // Only Application and Link destinations open anything; other types are ignored.
        when (destination.type) {
            GDFDestinationType.Application -> openPromoApplication(context, destination.value)
            GDFDestinationType.Link -> openPromoLink(context, destination.value)
            else -> {}
        }
    }

    private fun openPromoApplication(context: Context, packageName: String?) {
        val playAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try {
            context.startActivity(playAppIntent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "Can't open promo app page.", e)
            val openBrowserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=$packageName"))
            context.startActivity(openBrowserIntent)
        }
    }

    private fun openPromoLink(context: Context, link: String?) {
        val openLinkUri = Uri.parse(link)
        val openLinkIntent = Intent(Intent.ACTION_VIEW, openLinkUri)
        // resolveActivity checks that some app can handle the link before starting it; otherwise
        // the link is only logged.
        if (openLinkIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(openLinkIntent)
        } else {
            Log.e(TAG, "Can't resolve app to open promo link: $link")
        }
    }

    /**
     * instance is one shared manager, so init() and the calls after it reach the same client.
     */
    companion object {

        @JvmStatic
        val instance: GandalfManager = GandalfManager()
    }
}

private val TAG = "[Gandalf]"

/**
 * The JSON is always parsed as Map<String, Any>, whatever T is, and then returned as Map<String,
 * T>. Gson reads JSON numbers into an Any slot as Double, so {"level":3} gives 3.0. Any parse
 * exception is logged and yields null.
 */
internal fun <T> Gson.parseMapFromString(json: String): Map<String, T>? = try {
	fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
} catch (e: Exception) {
	Log.e(TAG, "Can't parse map from json string: $json", e)
	null
}

/**
 * A null map serializes as "{}" rather than Gson's "null".
 */
internal fun Map<String, Any>?.getJsonString(): String {
	if (this == null) return "{}"
	return Gson().toJson(this)
}

/**
 * An empty list serializes as "[]".
 */
internal fun List<Any>.getJsonString(): String {
	return Gson().toJson(this)
}
