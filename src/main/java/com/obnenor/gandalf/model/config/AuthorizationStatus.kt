/*
 * Authorization states with their string forms; fromValue needs an exact match and falls back to
 * UNKNOWN for any other string.
 */
package com.obnenor.gandalf.model.config

enum class AuthorizationStatus(val stringValue: String) {
    UNKNOWN("unknown"),
    AUTHORIZED("authorized"),
    UNAUTHORIZED("unauthorized");

    companion object {
        fun fromValue(value: String): AuthorizationStatus =
                values().firstOrNull { it.stringValue == value } ?: UNKNOWN
    }
}
