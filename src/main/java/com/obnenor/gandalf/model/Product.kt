/*
 * Product identified by id with a free-form context map, which can be read back as a typed object.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

open class Product(
        val productId: String,
        val productContext: Map<String, Any>) {

    companion object {
        /**
         * A missing context becomes an empty map, so productContext is never null.
         */
        internal fun createFrom(campaign: NestedCampaign) = Product(
                productId = campaign.productId,
                productContext = campaign.productContext ?: emptyMap())
    }

    /**
     * Builds a fresh Gson, serializes the map to JSON and parses that string into T.
     */
    fun <T: Any> parsedContext(classOfT: Class<T>): T? {
        val gson = Gson()
        val jsonString = gson.toJson(productContext)
        return gson.parseJsonString(jsonString, classOfT)
    }

}
