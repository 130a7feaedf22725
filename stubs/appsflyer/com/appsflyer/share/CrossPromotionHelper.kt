/*
 * Stand-in for the AppsFlyer SDK's cross promotion helper, which is not rebuilt here: it logs the
 * click's parameters instead of sending them to the attribution service, and opens the app's store
 * page.
 */
package com.appsflyer.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object CrossPromotionHelper {

    @JvmStatic
    fun trackAndOpenStore(context: Context, packageName: String, campaignId: String, params: Map<String, String>?) {
        Log.i("CrossPromotionHelper", "Click on $campaignId for $packageName: $params")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
