// Stand-in for Google Mobile Ads' rewarded ad (not served here): a network that serves one plain
// placeholder ad; `noFill` makes loads fail so the app's error path can be reached.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor(val adUnitId: String) {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** The placeholder ad is watched to the end: the reward is earned, then the ad is dismissed. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        main.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            // The reward is always 1 of type "reward", whereas the real SDK takes it from the ad
            // unit's settings.
            listener.onUserEarnedReward(RewardItem(1, "reward"))
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        @JvmStatic
        var noFill = false

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            main.post {
                if (noFill) callback.onAdFailedToLoad(LoadAdError(3, "No fill"))
                else callback.onAdLoaded(RewardedAd(adUnitId))
            }
        }
    }
}
