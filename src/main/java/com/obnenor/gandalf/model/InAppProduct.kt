/*
 * A Product carrying a ProductType; only CONSUMABLE counts as consumable.
 */
package com.obnenor.gandalf.model

class InAppProduct(
        productId: String,
        productContext: Map<String, Any>,
        val type: ProductType) : Product(productId, productContext) {

    val isConsumable: Boolean get() = type == ProductType.CONSUMABLE
}
