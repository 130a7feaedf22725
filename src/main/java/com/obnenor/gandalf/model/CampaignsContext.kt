package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The bundled config and the server's answer share this format.
 */
internal class CampaignsContext(
        @SerializedName("limits")
        val limits: Limits?,
        @SerializedName("campaigns")
        val campaigns: List<Campaign>?,
        @SerializedName("spots")
        val spots: List<Spot>?,
        @SerializedName("native_elements")
        private val nativeElementList: List<NativeElement>?,
        @SerializedName("default_products")
        val defaultProducts: List<DefaultProduct>?,
        @SerializedName("content")
        val content: Map<String, Map<String, List<ContentItem>>>?,
        @SerializedName("default_content")
        val defaultContent: List<DefaultContent>?) {

    /**
     * Event name -> the names of the params allowed with it.
     */
    val nativeElements: Map<String, List<String>>
        get() = nativeElementList.orEmpty().associate { element ->
            element.name to element.params.orEmpty().map { it.name }
        }
}
