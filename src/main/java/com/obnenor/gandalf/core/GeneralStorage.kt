/*
 * Keeps the SDK's settings that outlast a session in one private SharedPreferences file. Each
 * value is a read-write property: the getter reads a fixed key and falls back to a default, and
 * the setter writes the new value straight away. Writes go through the core-ktx edit block, which
 * updates the in-memory map at once and saves to disk in the background. Only sessionsPerVersion
 * uses the constructor's version, so each app version gets its own counter next to the global one.
 */
package com.obnenor.gandalf.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment

class GeneralStorage(private val context: Context, private val version: String) {
    /**
     * Lazy, so getSharedPreferences runs on the first property read or write rather than when the
     * object is constructed.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(GENERAL_PREFS_NAME, Context.MODE_PRIVATE)
    }

    var firstInstalledVersion: String
        get() = prefs.getString(KEY_FIRST_INSTALLED_VERSION, "")
        set(value) {
            prefs.edit {
                putString(KEY_FIRST_INSTALLED_VERSION, value)
            }
        }

    /**
     * Reads 0 until a caller stores a value, so 0 means the date has not been recorded yet.
     */
    var firstLaunchDate: Long
        get() = prefs.getLong(KEY_FIRST_LAUNCH_DATE, 0L)
        set(value) {
            prefs.edit {
                putLong(KEY_FIRST_LAUNCH_DATE, value)
            }
        }

    /**
     * Nothing here increments it, so callers read the value, add to it and assign it back.
     */
    var globalSessionCounter: Int
        get() = prefs.getInt(KEY_SESSION_COUNTER, 0)
        set(value) {
            prefs.edit {
                putInt(KEY_SESSION_COUNTER, value)
            }
        }

    // Counted separately for each app version
    var sessionsPerVersion: Int
        get() = prefs.getInt("${KEY_SESSION_COUNTER}_$version", 0)
        set(value) {
            // The key is session_counter_ followed by the version, so version 1.4.0 is stored
            // under session_counter_1.4.0. Counters for earlier versions stay in the file
            // untouched.
            prefs.edit {
                putInt("${KEY_SESSION_COUNTER}_$version", value)
            }
        }

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "")
        set(value) {
            prefs.edit {
                putString(KEY_AUTH_TOKEN, value)
            }
        }

    /**
     * Removes the key instead of writing a value, so later reads get the getter's default.
     */
    fun removeAuthToken() {
        prefs.edit {
            remove(KEY_AUTH_TOKEN)
        }
    }

    /**
     * Android's getStringSet may return its own internal set instance, so callers should assign a
     * fresh set instead of changing the one they read.
     */
    var usedDefaultCampaignTypes: Set<String>
        get() = prefs.getStringSet(KEY_USED_DEFAULT_CAMPAIGNS, emptySet())
        set(value) {
            prefs.edit {
                putStringSet(KEY_USED_DEFAULT_CAMPAIGNS, value)
            }
        }

    /**
     * Holds the raw string form. When the key is absent, the getter returns
     * SubscriptionState.INACTIVE.stringValue. The two status properties below follow the same
     * pattern with their own enum defaults.
     */
    var subscriptionState: String
        get() = prefs.getString(KEY_SUBSCRIPTION_STATE, SubscriptionState.INACTIVE.stringValue)
        set(value) {
            prefs.edit {
                putString(KEY_SUBSCRIPTION_STATE, value)
            }
        }

    var inAppStatus: String
        get() = prefs.getString(KEY_IN_APP_STATUS, InAppStatus.NEVER_PURCHASED.stringValue)
        set(value) {
            prefs.edit {
                putString(KEY_IN_APP_STATUS, value)
            }
        }

    var authorizationStatus: String
        get() = prefs.getString(
            KEY_AUTHORIZATION_STATUS,
            AuthorizationStatus.UNKNOWN.stringValue,
        )
        set(value) {
            prefs.edit {
                putString(KEY_AUTHORIZATION_STATUS, value)
            }
        }

    var languageConfig: String
        get() = prefs.getString(KEY_LANGUAGE, "")
        set(value) {
            prefs.edit {
                putString(KEY_LANGUAGE, value)
            }
        }

    var environment: Environment
        get() {
            // Stored under the enum name and turned back into an Environment by
            // Environment.fromValue. When nothing is stored, the PROD name is the value that gets
            // parsed.
            val value = prefs.getString(KEY_ENVIRONMENT, Environment.PROD.name)
            return Environment.fromValue(value)
        }
        set(value) {
            prefs.edit {
                putString(KEY_ENVIRONMENT, value.name)
            }
        }

    var clientId: String
        get() = prefs.getString(KEY_CLIENT_ID, "")
        set(value) {
            prefs.edit {
                putString(KEY_CLIENT_ID, value)
            }
        }

    var purchasedInAppProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_INAPPS, emptySet())
        set(value) {
            prefs.edit {
                putStringSet(KEY_PURCHASED_INAPPS, value)
            }
        }

    var purchasedSubsProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_SUBS, emptySet())
        set(value) {
            prefs.edit {
                putStringSet(KEY_PURCHASED_SUBS, value)
            }
        }

    /**
     * Reads null when it was never set. Assigning null makes putString remove the key.
     */
    var referrerId: String?
        get() = prefs.getString(KEY_REFERRER, null)
        set(value) {
            prefs.edit {
                putString(KEY_REFERRER, value)
            }
        }

    var turnOffGeoIP: Boolean
        get() = prefs.getBoolean(KEY_GEO_IP, false)
        set(value) {
            prefs.edit {
                putBoolean(KEY_GEO_IP, value)
            }
        }

    /**
     * These strings are the key names saved on disk, so renaming one leaves the data under the old
     * key unread.
     */
    companion object {
        private const val GENERAL_PREFS_NAME = "gandalf.general.prefs"
        private const val KEY_FIRST_INSTALLED_VERSION = "first_version"
        private const val KEY_FIRST_LAUNCH_DATE = "first_launch"
        private const val KEY_SESSION_COUNTER = "session_counter"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USED_DEFAULT_CAMPAIGNS = "used_default_campaigns"
        private const val KEY_SUBSCRIPTION_STATE = "subscription_state"
        private const val KEY_IN_APP_STATUS = "in_app_status"
        private const val KEY_AUTHORIZATION_STATUS = "authorization_status"
        private const val KEY_LANGUAGE = "language_config"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_PURCHASED_INAPPS = "purch_products"
        private const val KEY_PURCHASED_SUBS = "purch_subs_products"
        private const val KEY_REFERRER = "referrer"
        private const val KEY_GEO_IP = "geo_ip"
    }
}
