package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.CampaignInfo
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState

/**
 * The user's statuses that a campaign's info may target; the provider and the limited-time offers
 * share this check.
 */
internal open class StatusTargeting {

    private var subscriptionStatus = SubscriptionState.INACTIVE
    private var inAppStatus = InAppStatus.NEVER_PURCHASED
    private var authorizationStatus = AuthorizationStatus.UNKNOWN

    fun setSubscriptionStatus(status: SubscriptionState) {
        subscriptionStatus = status
    }

    fun setInAppStatus(status: InAppStatus) {
        inAppStatus = status
    }

    fun setAuthorizationStatus(status: AuthorizationStatus) {
        authorizationStatus = status
    }

    /**
     * A status rule that the info does not give always holds.
     */
    protected fun matchesStatuses(info: CampaignInfo): Boolean =
            info.subscriptionStates?.contains(subscriptionStatus.stringValue) != false &&
                    info.inAppStatuses?.contains(inAppStatus.stringValue) != false &&
                    info.authorizationStatuses?.contains(authorizationStatus.stringValue) != false
}
