/*
 * Carries the app context, the application and user descriptions, and a changeable geo-IP switch.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.model.config.Application
import com.obnenor.gandalf.model.config.User

/**
 * turnOffGeoIP is the only field that can be reassigned.
 */
internal class GandalfConfig(
        val context: Context,
        val application: Application,
        val user: User,
        var turnOffGeoIP: Boolean)
