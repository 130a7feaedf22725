package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Intervals in seconds, counts per session. Every value has a default, so Gson uses the no-arg
 * constructor and a value the JSON lacks sets no limit.
 */
data class Limits(
        @SerializedName("global_interval")
        val globalInterval: Double = 0.0,
        @SerializedName("sessions_interval")
        val sessionsInterval: Double = 0.0,
        @SerializedName("interstitial_interval")
        val interstitialInterval: Double = 0.0,
        @SerializedName("reward_interstitial_interval")
        val rewardInterstitialInterval: Double = 0.0,
        @SerializedName("interstitial_per_session")
        val interstitialPerSession: Int = Int.MAX_VALUE,
        @SerializedName("impression_per_session")
        val impressionPerSession: Int = Int.MAX_VALUE) {

    fun isEmpty(): Boolean = this == empty()

    companion object {
        fun empty() = Limits()
    }
}
