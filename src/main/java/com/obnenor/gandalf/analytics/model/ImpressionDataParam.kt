package com.obnenor.gandalf.analytics.model

/**
 * Keys of the data that an ad impression may carry.
 */
enum class ImpressionDataParam(val key: String) {
    AD_UNIT_ID("ad_unit_id")
}
