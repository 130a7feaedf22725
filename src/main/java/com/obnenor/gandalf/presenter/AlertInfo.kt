/*
 * Text for one alert dialog; the action button label may be absent.
 */
package com.obnenor.gandalf.presenter

internal data class AlertInfo(
    val title: String?,
    val message: String,
    val closeBtn: String,
    val actionBtn: String? = null)
