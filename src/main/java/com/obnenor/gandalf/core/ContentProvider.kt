package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.ContentItem

/**
 * Content items grouped by group and key, as the context gives them.
 */
internal class ContentProvider {

    private var content: Map<String, Map<String, List<ContentItem>>>? = null

    fun setContent(content: Map<String, Map<String, List<ContentItem>>>?) {
        this.content = content
    }

    fun getContent() = content

    /**
     * The items that carry every given tag; all of them for no tags.
     */
    fun getContentList(groupKey: String, contentKey: String, tags: List<String>): List<ContentItem> =
            content?.get(groupKey)?.get(contentKey).orEmpty().filter { it.tags.containsAll(tags) }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? =
            getContentList(groupKey, contentKey, emptyList()).minByOrNull { it.date }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? =
            getContentList(groupKey, contentKey, emptyList()).maxByOrNull { it.date }
}
