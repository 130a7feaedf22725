/*
 * Gson reads a promo destination as an app or a link, picked by its "type" label through the
 * factory on the base class.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.RuntimeTypeAdapterFactory
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Where a promo campaign leads; "type" picks the class.
 */
@JsonAdapter(PromoDestinationAdapterFactory::class)
abstract class PromoDestination

data class PromoLink(@SerializedName("link") val link: String) : PromoDestination()

/**
 * Any "type" other than "app" or "link" makes RuntimeTypeAdapterFactory throw instead of reading a
 * bare PromoDestination.
 */
internal class PromoDestinationAdapterFactory : TypeAdapterFactory by RuntimeTypeAdapterFactory
        .of(PromoDestination::class.java, "type")
        .registerSubtype(PromoApp::class.java, "app")
        .registerSubtype(PromoLink::class.java, "link")
