/*
 * Fetches the campaigns context from the server for the configured app and user, and hands it to
 * one listener. load() builds the request from the auth config, the User and the version-specific
 * session count. It runs the request on the IO scheduler, retries once after a token reset on
 * UnauthorizedException, and invokes whatever listener is set when the result reaches the main
 * thread.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.UnauthorizedException
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.utils.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class CampaignsLoader(
        var client: NetworkClient,
        private val authManager: AuthorizationManager,
        private val sessionCounter: SessionCounter,
        private val user: User) {

    /**
     * Only one listener is kept; setting another replaces it. A result that arrives while none is
     * set is dropped.
     */
    private var onCampaignsLoaded: ((CampaignsContext) -> Unit)? = null

    fun setOnCampaignsLoaded(listener: (CampaignsContext) -> Unit) {
        onCampaignsLoaded = listener
    }

    /**
     * Loads off the main thread and hands the context on on the main thread. A refused token is
     * dropped, and the request is made once more with a new one; a failure is logged only.
     */
    fun load() {
        Single.fromCallable {
            try {
                request()
            } catch (e: UnauthorizedException) {
                authManager.resetToken()
                // A second UnauthorizedException is not caught here and ends in the error log.
                request()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ context -> onCampaignsLoaded?.invoke(context) },
                { Logger.logError("Failed to load campaigns", it) })
    }

    /**
     * The token and session count are read again on each attempt, so the retry uses the token
     * given after the reset.
     */
    private fun request(): CampaignsContext = client.getCampaigns(authManager.getToken(), mapOf(
            "app_name" to authManager.config.application.name,
            "user_id" to user.id,
            "is_new_user" to user.isNew,
            "used_default_campaign_types" to user.usedDefaultCampaignTypes,
            "session_count" to sessionCounter.getVersionSpecificCounter()))
}
