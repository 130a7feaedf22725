/*
 * Tests how campaigns are shown on an activity. One manager comes from a five-campaign config, one
 * campaign per event, and each image creative points at the test server. The callback records each
 * completion in results: true for a click or positive button, false for a close. Server events
 * show which impressions, clicks and failures were reported. Promo tests present, click the shown
 * image, and then ask the manager to open the destination, in that order.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PresenterTest : TestSupport() {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Completion results in the order they arrived. The tests compare the whole list, so an extra
     * or missing callback fails them.
     */
    private val results = mutableListOf<Boolean>()
    private val callback = object : GandalfManager.PresentCampaignCallback {
        override fun onComplete(isClicked: Boolean) {
            results.add(isClicked)
        }
    }

    /**
     * Builds an image creative whose URL points at the test server's "images" path.
     */
    private fun image(name: String) = """{"type": "image", "image": "${server.url}/images/$name"}"""

    private val manager = manager("presented.json", """{"campaigns": [
      {"type": "inapp", "info": {"name": "alert_offer", "events": ["alert"]}, "nested_campaigns": [],
       "creative": {"type": "alert", "title": "Starter", "message": "Buy it", "close_button": "Close", "action_button": "Buy"}},
      {"type": "inapp", "info": {"name": "image_offer", "events": ["image"]}, "creative": ${image("merge_promo.png")}, "nested_campaigns": []},
      {"type": "inapp", "info": {"name": "lost_offer", "events": ["lost"]}, "creative": ${image("none.png")}, "nested_campaigns": []},
      {"type": "cross_promo", "info": {"name": "app_promo", "events": ["promo"]}, "creative": ${image("merge_promo.png")},
       "destination": {"type": "app", "packageName": "com.example.merge"}},
      {"type": "external", "info": {"name": "link_promo", "events": ["link"]}, "creative": ${image("merge_promo.png")},
       "destination": {"type": "link", "link": "https://example.com/promo"}}]}""").apply { setup() }

    /**
     * Looks up the campaign name through the event first. The `!!` fails the test if no campaign
     * matches. The timeout is in seconds.
     */
    private fun presentInApp(event: String, timeout: Double = 5.0) {
        val name = manager.provideCampaignFor(event)!!.name
        manager.presentInAppCampaign(activity, name, timeout, callback)
    }

    /**
     * The dialog must be showing before the click, since the image view only exists inside it. The
     * destination is opened by campaign type after the click.
     */
    private fun clickPromo(event: String, type: GDFCampaignType) {
        manager.presentPromoCampaign(activity, type.value, manager.provideCampaignFor(event)!!.name, 5.0, callback)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        shownImage().performClick()
        manager.openCampaignDestination(activity, type.value)
    }

    /**
     * Takes the first child of the dialog's content frame. The cast fails unless the creative's
     * view is that ImageView.
     */
    private fun shownImage(): ImageView =
            ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView

    @Test
    fun anAlertShowsItsTextsAndItsButtonsComplete() {
        presentInApp("alert")
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Buy it", shadowOf(alert).message)
        assertEquals("Starter", shadowOf(alert).title)
        assertEquals("Close", alert.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The positive button completes with true. Idling the main looper lets the dismissal run
        // before the second alert is presented.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        presentInApp("alert")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Two impressions but only one click event, because the negative button counts as a close.
        await { results == listOf(true, false) }
        await { server.eventsNamed("campaign_click").size == 1 }
        assertEquals(2, server.eventsNamed("campaign_impression").size)
    }

    @Test
    fun anImageCampaignShowsTheServedImage() {
        presentInApp("image")
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(shownImage().drawable)
        await { server.eventsNamed("campaign_impression").size == 1 }
    }

    @Test
    fun anImageThatNeverComesFailsAfterTheTimeout() {
        presentInApp("lost", 1.0)
        // Moves the main looper's clock 2 seconds ahead, past the 1 second timeout, so the failure
        // fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { server.eventsNamed("campaign_impression_fail").size == 1 }
        // The failure event carries its reason under "data", and no dialog is left open.
        assertEquals("timeout", server.eventsNamed("campaign_impression_fail")[0].getAsJsonObject("data").get("reason").asString)
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }

    @Test
    fun aPromoClickOpensTheStorePageOfItsApp() {
        clickPromo("promo", GDFCampaignType.CrossPromo)
        assertEquals(listOf(true), results)
        // A click completes with true and dismisses the dialog before the store page opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("market://details?id=com.example.merge", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aPromoLinkOpensWhenSomethingCanOpenIt() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/promo"))
        // Registers an activity for the VIEW intent of the link, so the package manager finds
        // something that can open it.
        shadowOf(app.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        clickPromo("link", GDFCampaignType.External)
        assertEquals("https://example.com/promo", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun closingThePresentedCampaignClosesItsDialog() {
        presentInApp("alert")
        // Closing from code completes the callback with false.
        manager.closePresentedInAppCampaign()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(listOf(false), results)
    }
}
