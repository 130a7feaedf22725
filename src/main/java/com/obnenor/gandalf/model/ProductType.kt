/*
 * Product kinds by JSON name; isInapp is false only for SUBSCRIPTION and true for both consumable
 * kinds.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

enum class ProductType(val isInapp: Boolean) {
    @SerializedName("subscription") SUBSCRIPTION(false),
    @SerializedName("consumable") CONSUMABLE(true),
    @SerializedName("non_consumable") NON_CONSUMABLE(true)
}
