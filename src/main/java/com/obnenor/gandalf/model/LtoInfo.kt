/*
 * Read-only view of a limited-time offer, deserialized by Gson. The end time and the badge
 * creative are derived from the optional campaign's context, with fallbacks when parts are absent.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.BadgeCreative
import com.google.gson.annotations.SerializedName

data class LtoInfo internal constructor(
        @SerializedName("campaign")
        val campaignName: String,

        @SerializedName("spot")
        val spot: String,

        @SerializedName("spotImage")
        internal val defaultSpotImage: String?,

        @SerializedName("startTime")
        internal val startTimeMillis: Long,

        @SerializedName("campaignInfo")
        internal val campaign: LtoCampaign?,

        @SerializedName("endTime")
        internal val offerEndTime: Long?
) {

    /**
     * An explicit endTime wins; otherwise it is start plus context duration, e.g. start 1000 and
     * duration 500 give 1500, and no campaign gives just the start.
     */
    val endTimeMillis: Long get() = offerEndTime
            ?: (startTimeMillis + (campaign?.ltoContext?.duration ?: 0L))

    private val type get() = campaign?.ltoContext?.tag?.name ?: ""

    private val hasTimer get() = campaign?.ltoContext?.tag?.isTimerHidden != true

    private val textLabel get() = campaign?.ltoContext?.tag?.text ?: ""

    /**
     * Badge fields override tag-derived values, and the rest fall back to empty defaults.
     */
    fun getBadgeCreative(): BadgeCreative {
        val badge = campaign?.ltoContext?.badge
        val tag = badge?.tag ?: type
        val title = badge?.title ?: ""
        val labelText = badge?.labelText ?: textLabel
        val image = badge?.image
        val lastMinutesTimer = badge?.lastMinutesTimer
        val attributes = badge?.attributes ?: emptyMap()
        // Elvis binds tighter than !=, so the badge flag is used first, then the tag's; the result
        // is false only when that flag is true.
        val timer = badge?.isTimerHidden ?: campaign?.ltoContext?.tag?.isTimerHidden != true
        return BadgeCreative(tag, title, labelText,
                image, defaultSpotImage, timer,
                lastMinutesTimer, attributes)
    }
}
