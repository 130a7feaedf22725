package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.internal.CustomCreative

internal enum class ScreenType {
	Custom,
	Creative
}

internal enum class GDFProductType(val value: Int) {
	Consumable(0),
	NonConsumable(1)
}

internal enum class GDFBannerPosition {
	Top,
	Bottom;

	companion object {
		/**
		 * "top" gives Top; anything else, or none, gives Bottom.
		 */
		fun from(position: String?): GDFBannerPosition = if (position == "top") Top else Bottom
	}
}

/**
 * The screen shown before an interstitial, when the campaign has one.
 */
internal data class GDFSplashscreen(val isEnabled: Boolean, val screenId: String) {
	companion object {
		fun from(splash: CustomCreative?): GDFSplashscreen = GDFSplashscreen(splash != null, splash?.screenId ?: "")
	}
}
