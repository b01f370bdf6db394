// Stand-in for the StartApp SDK (not served here): a network that serves one plain placeholder ad; set StartAppSDK.noFill for "no fill".
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

object StartAppSDK {
    /** When true, every StartAppAd.loadAd fails through onFailedToReceiveAd. */
    @JvmStatic var noFill = false

    @JvmStatic fun init(context: Context, appId: String, returnAdsEnabled: Boolean) {}
    @JvmStatic fun setUserConsent(context: Context, consentType: String, timestamp: Long, enabled: Boolean) {}
}

open class Ad

/** An interstitial: a load makes it ready (or not, on no fill); showAd displays then hides it. */
class StartAppAd(context: Context) : Ad() {
    private val main = Handler(Looper.getMainLooper())
    private var loaded = false

    val isReady: Boolean get() = loaded

    fun loadAd(listener: AdEventListener?) {
        main.post {
            if (StartAppSDK.noFill) { loaded = false; listener?.onFailedToReceiveAd(this) }
            else { loaded = true; listener?.onReceiveAd(this) }
        }
    }

    fun showAd(listener: AdDisplayListener?): Boolean {
        val ready = loaded
        loaded = false
        main.post {
            if (!ready) { listener?.adNotDisplayed(this); return@post }
            // No ad screen is shown: adDisplayed and adHidden follow each other at once, and
            // adClicked is never called.
            listener?.adDisplayed(this)
            listener?.adHidden(this)
        }
        return ready
    }
}
