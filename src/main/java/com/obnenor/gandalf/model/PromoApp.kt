/*
 * Promo destination identified by an app's package name.
 */
package com.obnenor.gandalf.model

data class PromoApp(val packageName: String) : PromoDestination()
