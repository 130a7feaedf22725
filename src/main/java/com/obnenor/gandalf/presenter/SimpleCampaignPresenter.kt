package com.obnenor.gandalf.presenter

import android.content.Context
import android.graphics.Bitmap
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.utils.GlideApp
import com.bumptech.glide.request.transition.Transition

internal val SystemAlertCreative.alertInfo get() = AlertInfo(title, message, closeBtn, actionBtn)

internal val NotificationAlertCreative.alertInfo get() = AlertInfo(title, message, closeBtn)

internal fun Campaign?.isCancelable() : Boolean = this is PromoCampaign

internal val Campaign?.shouldCloseOnCampaignClick : Boolean
    get() = this is PromoCampaign

/**
 * The result callback runs only on success, because CustomBitmapTarget.onLoadFailed does nothing.
 */
fun Context.loadImageResource(imageUrl: String, result: (Bitmap) -> Unit)  {
    GlideApp
        .with(this)
        .asBitmap()
        .load(imageUrl)
        .into(object : CustomBitmapTarget() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                result.invoke(resource)
            }
        })
}

internal fun ImageCreative.isFullscreen() : Boolean  {
    // An image with no background, or with a fully opaque one, counts as fullscreen.
    return background == null || background!!.opacity == 100
}

/**
 * Maps opacity 0..100 to an 8-bit alpha with integer division, e.g. 50 gives 12750 / 100 = 127.
 */
internal val CreativeBackground.alpha : Int get() = 255 * opacity / 100
