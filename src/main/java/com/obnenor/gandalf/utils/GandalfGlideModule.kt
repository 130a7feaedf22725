package com.obnenor.gandalf.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide's annotation processor makes GlideApp from this module.
 */
@GlideModule
class GandalfGlideModule : AppGlideModule() {
    override fun isManifestParsingEnabled(): Boolean = false
}
