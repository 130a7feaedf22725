/*
 * Purchase states by string; fromValue maps any unmatched string, case variants included, to
 * NEVER_PURCHASED.
 */
package com.obnenor.gandalf.model.config

enum class InAppStatus(val stringValue: String) {
    NEVER_PURCHASED("never_purchased"),
    PURCHASED("purchased");

    companion object {
        fun fromValue(value: String): InAppStatus =
                values().firstOrNull { it.stringValue == value } ?: NEVER_PURCHASED
    }
}
