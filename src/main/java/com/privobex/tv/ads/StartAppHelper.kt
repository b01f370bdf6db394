package com.privobex.tv.ads

import android.app.Activity
import android.util.Log
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

object StartAppHelper {
    private const val TAG = "!!!ADS!!!"
    private var startAppAd: StartAppAd? = null

    fun loadInterstitial(activity: Activity) {
        // Created once on the application context and reused, so no finished Activity is kept;
        // later calls only reload.
        if (startAppAd == null) {
            startAppAd = StartAppAd(activity.applicationContext)
        }
        startAppAd?.loadAd(object : AdEventListener {
            override fun onReceiveAd(ad: Ad) {
                Log.d(TAG, "StartApp Interstitial loaded successfully")
            }

            override fun onFailedToReceiveAd(ad: Ad?) {
                Log.e(TAG, "StartApp Interstitial failed to load")
            }
        })
    }

    /**
     * onAdClosed fires on each exit shown: ad hidden, not displayed, or not ready.
     */
    fun showInterstitial(activity: Activity, onAdClosed: () -> Unit) {
        if (startAppAd?.isReady == true) {
            startAppAd?.showAd(object : AdDisplayListener {
                override fun adDisplayed(ad: Ad?) {
                    Log.d(TAG, "StartApp Interstitial displayed")
                }

                override fun adNotDisplayed(ad: Ad?) {
                    Log.w(TAG, "StartApp Interstitial not displayed")
                    onAdClosed() // If not displayed, we should still proceed
                }

                // Callback runs before preloading, so the caller continues without waiting for the
                // next load.
                override fun adHidden(ad: Ad?) {
                    Log.d(TAG, "StartApp Interstitial hidden")
                    onAdClosed()
                    // Preload next ad
                    loadInterstitial(activity)
                }

                override fun adClicked(ad: Ad?) {
                }
            })
        } else {
            Log.w(TAG, "StartApp Interstitial not ready")
            onAdClosed() // If not ready, proceed immediately
            // Preload after proceeding so the caller is not delayed.
            loadInterstitial(activity) // Try to load for the next time
        }
    }
}
