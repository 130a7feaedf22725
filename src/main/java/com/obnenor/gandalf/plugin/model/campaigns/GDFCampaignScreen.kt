/*
 * Turns a creative into a screen description of a type, a screen id and attributes held as a JSON
 * string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.plugin.getJsonString

internal data class GDFCampaignScreen (
	val type: ScreenType,
	val screenId: String,
	val attributes: String
) {
	companion object {
		fun from(creative: Creative): GDFCampaignScreen {
			// Only a CustomCreative brings its own screenId, and its attributes are serialized
			// here with getJsonString.
			return if (creative is CustomCreative) {
				GDFCampaignScreen(
					ScreenType.Custom,
					creative.screenId,
					creative.attributes.getJsonString())
			} else {
				// Any other creative gets the Creative type, an empty id and an empty JSON object.
				GDFCampaignScreen(
					ScreenType.Creative,
					"",
					"{}"
				)
			}
		}
	}
}
