// Stand-in for Google Mobile Ads' interstitial (not served here): a network that serves one plain
// placeholder ad; `noFill` makes loads fail so the app's error path can be reached.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor(val adUnitId: String) {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** The placeholder ad is on screen and is closed at once, as if the user dismissed it. */
    fun show(activity: Activity) {
        main.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        @JvmStatic
        var noFill = false

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            main.post {
                if (noFill) callback.onAdFailedToLoad(LoadAdError(3, "No fill"))
                else callback.onAdLoaded(InterstitialAd(adUnitId))
            }
        }
    }
}
