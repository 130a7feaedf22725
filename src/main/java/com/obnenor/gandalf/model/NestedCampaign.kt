/*
 * Gson-filled nested entry that Product.createFrom reads; productId and name are lateinit, and
 * context and type may be null.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

internal class NestedCampaign {
    @SerializedName("product_context")
    var productContext: Map<String, Any>? = null

    @SerializedName("type")
    var type: ProductType? = null

    @SerializedName("product_id")
    lateinit var productId: String

    @SerializedName("name")
    lateinit var name: String
}
