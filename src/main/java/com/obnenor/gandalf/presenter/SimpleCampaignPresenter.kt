/*
 * Turns campaigns into Android dialogs and reports the outcome to a CampaignPresenterCallback.
 * Both public present methods funnel into present, which dismisses any earlier dialog, picks a
 * dialog by creative type and shares a click flag with the dismiss listener. The helpers above the
 * class map creatives to AlertInfo, load bitmaps through Glide and derive background alpha. One
 * dialog field and a main-looper Handler for image timeouts are the only state.
 */
package com.obnenor.gandalf.presenter

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.utils.GlideApp
import com.bumptech.glide.request.transition.Transition

internal val SystemAlertCreative.alertInfo get() = AlertInfo(title, message, closeBtn, actionBtn)

internal val NotificationAlertCreative.alertInfo get() = AlertInfo(title, message, closeBtn)

/**
 * Only a PromoCampaign lets the dialog be dismissed by back press or an outside touch; every other
 * type, and null, gives false.
 */
internal fun Campaign?.isCancelable() : Boolean = this is PromoCampaign

internal val Campaign?.shouldCloseOnCampaignClick : Boolean
    get() = this is PromoCampaign

/**
 * The bitmap is delivered only on success; a failed load calls nothing, since CustomBitmapTarget
 * ignores onLoadFailed.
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

/**
 * A missing background, or one at opacity 100, counts as fullscreen, and imageDialog then draws no
 * tinted background.
 */
internal fun ImageCreative.isFullscreen() : Boolean  {
    return background == null || background.opacity == 100
}

/**
 * Maps a 0 to 100 opacity to a 0 to 255 alpha with integer division, e.g. opacity 50 gives 12750 /
 * 100 = 127.
 */
internal val CreativeBackground.alpha : Int get() = 255 * opacity / 100

/**
 * Shows one campaign dialog at a time: an alert, or an image that must arrive within the timeout.
 * A custom screen is drawn by the engine, so it fails here.
 */
internal class SimpleCampaignPresenter {

    private var dialog: Dialog? = null
    private val handler = Handler(Looper.getMainLooper())

    fun presentInAppCampaign(activity: Activity,
                             campaign: InAppCampaign,
                             timeout: Int,
                             callback: CampaignPresenterCallback,
                             onClick: () -> Unit) {
        present(activity, campaign, campaign.creative, timeout, callback, onClick)
    }

    fun presentPromoCampaign(activity: Activity,
                             campaign: PromoCampaign,
                             timeout: Int,
                             callback: CampaignPresenterCallback,
                             onClick: (PromoDestination) -> Unit) {
        present(activity, campaign, campaign.creative, timeout, callback) { onClick(campaign.destination) }
    }

    fun closePresentedDialog() {
        dialog?.dismiss()
    }

    private fun present(activity: Activity,
                        campaign: Campaign,
                        creative: Creative,
                        timeout: Int,
                        callback: CampaignPresenterCallback,
                        onClick: () -> Unit) {
        closePresentedDialog()
        val type = campaign.type
        // Set by click before onClick runs, so the dismiss listener can tell a dismissal caused by
        // a click from a plain close.
        var isClicked = false
        val click = {
            isClicked = true
            callback.onCampaignClick(type)
            onClick()
        }
        val show = { dialog: Dialog ->
            dialog.setCancelable(campaign.isCancelable())
            dialog.setOnDismissListener {
                // The identity check keeps an older dialog's dismissal from clearing a newer
                // dialog already stored in the field.
                if (this.dialog === dialog) this.dialog = null
                // A close is reported only when no click happened, so a clicked campaign reports a
                // click but no close.
                if (!isClicked) callback.onCampaignClose(type)
            }
            this.dialog = dialog
            dialog.show()
            callback.onCampaignImpression(type, emptyMap())
        }
        when (creative) {
            is SystemAlertCreative -> show(alert(activity, creative.alertInfo, click))
            is NotificationAlertCreative -> show(alert(activity, creative.alertInfo, click))
            is ImageCreative -> {
                var isTimedOut = false
                val timeoutAction = Runnable {
                    isTimedOut = true
                    callback.onCampaignImpressionFail(type, REASON_TIMEOUT)
                }
                // The timeout is in seconds, e.g. 5 becomes 5000 ms; if it fires first, the
                // impression fails and a bitmap arriving later is dropped.
                handler.postDelayed(timeoutAction, timeout * 1000L)
                activity.loadImageResource(creative.image) { bitmap ->
                    if (!isTimedOut) {
                        // Once the bitmap wins, the runnable is cancelled so no timeout failure is
                        // reported for a dialog that is shown.
                        handler.removeCallbacks(timeoutAction)
                        show(imageDialog(activity, creative, bitmap) {
                            click()
                            // Only promo campaigns close the image dialog on click; other image
                            // campaigns stay on screen after reporting the click.
                            if (campaign.shouldCloseOnCampaignClick) closePresentedDialog()
                        })
                    }
                }
            }
            else -> callback.onCampaignImpressionFail(type, REASON_UNSUPPORTED)
        }
    }

    /**
     * The close button has no listener, so it only dismisses and is reported as a close; the
     * action button exists only when actionBtn is set.
     */
    private fun alert(activity: Activity, info: AlertInfo, click: () -> Unit): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(info.title)
            .setMessage(info.message)
            .setNegativeButton(info.closeBtn, null)
            .apply { info.actionBtn?.let { setPositiveButton(it) { _, _ -> click() } } }
            .create()

    private fun imageDialog(activity: Activity, creative: ImageCreative, bitmap: Bitmap, click: () -> Unit): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // takeUnless drops the background when isFullscreen holds, leaving the theme's window
        // background; otherwise the colour's RGB is kept and its alpha is replaced by the
        // opacity-derived value.
        creative.background?.takeUnless { creative.isFullscreen() }?.let {
            val color = Color.parseColor(it.color)
            dialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.argb(it.alpha, Color.red(color), Color.green(color), Color.blue(color))))
        }
        dialog.setContentView(ImageView(activity).apply {
            setImageBitmap(bitmap)
            setOnClickListener { click() }
        })
        return dialog
    }

    companion object {
        const val REASON_TIMEOUT = "timeout"
        const val REASON_UNSUPPORTED = "unsupported creative"
    }
}
