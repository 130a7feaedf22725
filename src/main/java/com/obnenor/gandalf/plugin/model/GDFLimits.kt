/*
 * Holds the intervals and per-session counts that pace how often campaigns are shown.
 */
package com.obnenor.gandalf.plugin.model

internal data class GDFLimits(
	val globalInterval: Double,
	val sessionsInterval: Double,
	val interstitialInterval: Double,
	val rewardInterstitialInterval: Double,
	val interstitialPerSession: Int,
	val impressionPerSession: Int
) {
	companion object {
		/**
		 * This is a getter, so each read builds a new instance, with every interval at 0.0 and
		 * both per-session counts at Int.MAX_VALUE.
		 */
		val empty: GDFLimits get() = GDFLimits(globalInterval = 0.0, sessionsInterval = 0.0, interstitialInterval = 0.0,
			rewardInterstitialInterval = 0.0, interstitialPerSession = Int.MAX_VALUE, impressionPerSession = Int.MAX_VALUE)
	}
}
