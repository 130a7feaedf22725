/*
 * Records analytics events and uploads them to the server. Each tracking call adds the user id, a
 * millisecond timestamp and the current subscription and in-app statuses to the given params,
 * impression and data, stores the map, then calls send(). Before setup() every send() returns at
 * once, so events only pile up in storage. After setup(), each send() queues sendStored() on
 * RxJava's single scheduler. sendStored() uploads every stored event in one request and removes
 * that many from the front of the stored list only if the request succeeds.
 */
package com.obnenor.gandalf.analytics

import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.UnauthorizedException
import com.obnenor.gandalf.utils.Logger
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Makes one event of each call and keeps it in AnalyticsStorage until the server took it. Events
 * go out, oldest first, once setup() has run, one send at a time.
 */
internal class AnalyticsTracker(
        var client: NetworkClient,
        private val authManager: AuthorizationManager,
        private val storage: AnalyticsStorage) {

    /**
     * eventName is the value written under "name" in the stored event.
     */
    enum class CampaignEvent(val eventName: String) {
        IMPRESSION("campaign_impression"),
        ADS_IMPRESSION("ads_impression"),
        APPLOVIN_ADS_IMPRESSION("applovin_ads_impression"),
        IMPRESSION_FAIL("campaign_impression_fail"),
        CLICK("campaign_click"),
        TRIAL_ACTIVATION("trial_activation"),
        PAID_SUBSCRIPTION_ACTIVATION("paid_subscription_activation"),
        IN_APP("in_app_purchase")
    }

    @Volatile
    private var isSetup = false
    /**
     * Both statuses are copied into each event when it is tracked, so a change affects only later
     * events.
     */
    private var subscriptionStatus = SubscriptionState.INACTIVE
    private var inAppStatus = InAppStatus.NEVER_PURCHASED

    fun setSubscriptionStatus(status: SubscriptionState) {
        subscriptionStatus = status
    }

    fun setInAppStatus(status: InAppStatus) {
        inAppStatus = status
    }

    fun setup() {
        isSetup = true
        send()
    }

    fun trackAppLaunch() = trackEvent("app_launch")

    fun trackSessionStart(params: Map<String, Any>?) = trackEvent("session_start", params)

    fun trackSessionStop(params: Map<String, Any>?) = trackEvent("session_stop", params)

    fun trackCustomSessionEvent(event: String, params: Map<String, Any>?) = trackEvent(event, params)

    /**
     * The params set becomes a list for serialization; a null set stays null.
     */
    fun trackInvalidNativeElement(event: String, params: Set<String>?) =
            trackEvent("invalid_native_element", mapOf("event" to event, "params" to params?.toList()))

    /**
     * The impression is stored as its map representation; a null impression stays null.
     */
    fun track(event: CampaignEvent, impression: Impression?, data: Map<String, Any>? = null) =
            trackEvent(event.eventName, impression = impression?.getMapRepresentation(), data = data)

    private fun trackEvent(name: String,
                           params: Map<String, Any?>? = null,
                           impression: Map<String, String>? = null,
                           data: Map<String, Any>? = null) {
        storage.add(mapOf(
                "name" to name,
                "client_id" to authManager.config.user.id,
                "time" to System.currentTimeMillis(),
                "subscription_status" to subscriptionStatus.stringValue,
                "in_app_status" to inAppStatus.stringValue,
                "params" to params,
                "impression" to impression,
                "data" to data))
        // Every tracked event starts a send. A queued send that finds the store already emptied by
        // an earlier one returns without a request.
        send()
    }

    private fun send() {
        if (!isSetup) return
        Completable.fromAction { sendStored() }
                .subscribeOn(Schedulers.single())
                .subscribe({}, { Logger.logError("Failed to send analytics events", it) })
    }

    /**
     * Runs only on Schedulers.single(), so uploads never overlap. Events added during a request
     * sit past index events.size(), so removeFirst keeps them for the next send.
     */
    private fun sendStored() {
        val events = storage.getEvents()
        if (events.size() == 0) return
        try {
            client.sendEvents(authManager.getToken(), events)
        } catch (e: UnauthorizedException) {
            authManager.resetToken()
            throw e
        }
        // Reached only when sendEvents returned normally; any exception leaves the events stored.
        storage.removeFirst(events.size())
    }
}

/**
 * A subscription campaign's impression is also sent once for each of its children.
 */
internal fun getShouldTrackChildCampaigns(event: AnalyticsTracker.CampaignEvent): Boolean =
        event == AnalyticsTracker.CampaignEvent.IMPRESSION
