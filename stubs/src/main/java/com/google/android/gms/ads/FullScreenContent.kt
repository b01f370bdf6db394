// Stand-in for Google Mobile Ads (not served here): the request, error and full-screen callback types
// that the app's AdMobHelper and GoogleMobileAdsManager use around an interstitial or a rewarded ad.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/**
 * Has no domain or cause, unlike the SDK's AdError.
 */
open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}
