/*
 * Subscription states by string; any unrecognised string reads as INACTIVE, so only "active" gives
 * ACTIVE.
 */
package com.obnenor.gandalf.model.config

enum class SubscriptionState(val stringValue: String) {
    ACTIVE("active"),
    INACTIVE("inactive");

    companion object {
        fun fromValue(value: String): SubscriptionState =
                values().firstOrNull { it.stringValue == value } ?: INACTIVE
    }
}
