/*
 * Supplies a Glide Target for bitmaps whose lifecycle and placeholder hooks do nothing, so
 * subclasses only implement onResourceReady. It keeps the request Glide hands it and reports a
 * fixed size.
 */
package com.obnenor.gandalf.presenter

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target

internal abstract class CustomBitmapTarget(private val width: Int = Target.SIZE_ORIGINAL,
                                           private val height: Int = Target.SIZE_ORIGINAL) : Target<Bitmap> {

    private var request: Request? = null

    override fun onLoadStarted(placeholder: Drawable?) {}

    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onLoadFailed(errorDrawable: Drawable?) {}

    override fun onDestroy() {}

    override fun onStop() {}

    override fun onStart() {}

    override fun setRequest(request: Request?) {
        this.request = request
    }

    /**
     * The size is reported at once, SIZE_ORIGINAL by default, so no callback is kept and
     * removeCallback has nothing to drop.
     */
    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(width, height)
    }

    override fun removeCallback(cb: SizeReadyCallback) {}

    override fun getRequest(): Request? = request
}
