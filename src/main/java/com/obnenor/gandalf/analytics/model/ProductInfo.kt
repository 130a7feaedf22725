/*
 * Holds a product's id, price and currency, which Gson maps from snake_case JSON keys.
 */
package com.obnenor.gandalf.analytics.model

import com.google.gson.annotations.SerializedName

data class ProductInfo(
        @SerializedName("product_id")
        val productId: String,
        @SerializedName("price")
        val price: String,
        @SerializedName("currency")
        val currency: String)
