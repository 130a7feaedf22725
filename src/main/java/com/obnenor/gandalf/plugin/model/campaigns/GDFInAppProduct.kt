/*
 * Flattens a core in-app product into an id, a context map and an integer product-type code.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InAppProduct

internal data class GDFInAppProduct (
	val productId: String,
	val productContext: Map<String, Any>,
	val productType: Int
) {
	companion object {
		fun from(product: InAppProduct): GDFInAppProduct {
			// The isConsumable flag picks which GDFProductType code is stored in productType.
			return GDFInAppProduct(
				product.productId,
				product.productContext,
				if (product.isConsumable) GDFProductType.Consumable.value else GDFProductType.NonConsumable.value
			)
		}
	}
}
