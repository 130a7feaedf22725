/*
 * Persists the list of active LTO offers as one JSON file named "lto" in a "campaigns" folder
 * under the app cache directory, wrapped in an LtoCacheModel. A Gson instance with polymorphic
 * adapters lets abstract campaign, creative and promo destination fields round-trip as their
 * concrete subclasses. On construction, after that Gson is built, an oversized cache file is
 * deleted, so a later load no longer reads it.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.LtoCacheModel
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.PlayableCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.appendPath
import com.obnenor.gandalf.utils.RuntimeTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

internal class LtoCampaignsStorage(context: Context) :
    FileStorage(context.cacheDir.absolutePath.appendPath("campaigns")) {

    /**
     * Declared before the init block, so it is already set when the constructor's init code runs.
     */
    override val gson: Gson = createGson()

    init {
        resetLargeCacheFiles()
    }

    /**
     * Returns an empty list when load yields null, so callers never handle a missing cache
     * themselves.
     */
    fun getActiveOffers(): List<LtoInfo> {
        return load(
            LtoCacheModel::class.java,
            FILE_NAME
        )?.ltoState ?: emptyList()
    }

    /**
     * Wraps the whole list in one LtoCacheModel written under the same file name that
     * getActiveOffers reads.
     */
    fun save(activeOffers: List<LtoInfo>) {
        save(
            LtoCacheModel(activeOffers),
            FILE_NAME
        )
    }

    // Drops the cached campaigns file once it grows past the size limit.
    private fun resetLargeCacheFiles() {
        File(
            directory.path.appendPath(
                FILE_NAME
            )
        ).let {
            // Integer division truncates, so the file is removed only from 1025 KB: a
            // 1,049,599-byte file gives 1024 and stays, while 1,049,600 bytes gives 1025 and is
            // deleted. A missing file reports length 0 and is left alone.
            val sizeInKb = it.length() / 1024
            if (sizeInKb > MAX_CAMPAIGN_SIZE_IN_KB) it.delete()
        }
    }

    private fun createGson(): Gson {
        // Campaign JSON picks its subclass from the "campaignType" field, with the raw values of
        // CampaignType LTO_INAPP, LTO_SUBSCRIPTION and LTO_CROSS_PROMO as labels.
        val campaignSubtypes =
            RuntimeTypeAdapterFactory.of(
                LtoCampaign::class.java,
                CAMPAIGN_TYPE_IDENTIFIER_KEY
            )
                .registerSubtype(
                    LtoInAppCampaign::class.java,
                    CampaignType.LTO_INAPP.rawValue
                )
                .registerSubtype(
                    LtoSubscriptionCampaign::class.java,
                    CampaignType.LTO_SUBSCRIPTION.rawValue
                )
                .registerSubtype(
                    LtoPromoCampaign::class.java,
                    CampaignType.LTO_CROSS_PROMO.rawValue
                )
        // Creatives share the "type" field name with promo destinations, but this factory is tied
        // to Creative as its base, so the labels "custom", "image", "alert" and "playable" apply
        // only there.
        val creativeSubtypes =
            RuntimeTypeAdapterFactory.of(
                Creative::class.java,
                "type"
            )
                .registerSubtype(
                    CustomCreative::class.java,
                    "custom"
                )
                .registerSubtype(
                    ImageCreative::class.java,
                    "image"
                )
                .registerSubtype(
                    SystemAlertCreative::class.java,
                    "alert"
                )
                .registerSubtype(
                    PlayableCreative::class.java,
                    "playable"
                )
        val promoSubtypes =
            RuntimeTypeAdapterFactory.of(
                PromoDestination::class.java,
                "type"
            )
                .registerSubtype(
                    PromoApp::class.java,
                    "app"
                )
                .registerSubtype(
                    PromoLink::class.java,
                    "link"
                )

        // Registering all three factories on one builder lets nested creatives and destinations
        // inside a campaign be resolved by the same Gson.
        return GsonBuilder()
            .registerTypeAdapterFactory(campaignSubtypes)
            .registerTypeAdapterFactory(creativeSubtypes)
            .registerTypeAdapterFactory(promoSubtypes)
            .create()
    }

    companion object {
        private const val FILE_NAME = "lto"
        /**
         * Compared against whole kilobytes, so the threshold is one megabyte.
         */
        private const val MAX_CAMPAIGN_SIZE_IN_KB = 1024
        private const val CAMPAIGN_TYPE_IDENTIFIER_KEY = "campaignType"
    }
}
