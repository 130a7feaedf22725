/*
 * A default product as Gson reads it from the campaigns JSON: its id, free-form context and
 * ProductType.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

internal class DefaultProduct(
        @SerializedName("product_id")
        val productId: String,
        @SerializedName("product_context")
        val productContext: Map<String, Any>,
        @SerializedName("type")
        val type: ProductType)
