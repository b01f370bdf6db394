// Stand-in for the IronSource/LevelPlay SDK (not served here): the LevelPlay listener interfaces.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

interface LevelPlayInterstitialListener {
    fun onAdReady(adInfo: AdInfo)
    fun onAdLoadFailed(error: IronSourceError)
    fun onAdOpened(adInfo: AdInfo)
    fun onAdShowSucceeded(adInfo: AdInfo)
    fun onAdShowFailed(error: IronSourceError, adInfo: AdInfo)
    fun onAdClicked(adInfo: AdInfo)
    fun onAdClosed(adInfo: AdInfo)
}

interface LevelPlayRewardedVideoListener {
    fun onAdAvailable(adInfo: AdInfo)
    fun onAdUnavailable()
    fun onAdOpened(adInfo: AdInfo)
    fun onAdShowFailed(error: IronSourceError, adInfo: AdInfo)
    fun onAdClicked(placement: Placement?, adInfo: AdInfo)
    fun onAdRewarded(placement: Placement?, adInfo: AdInfo)
    fun onAdClosed(adInfo: AdInfo)
}

interface LevelPlayBannerListener {
    fun onAdLoaded(adInfo: AdInfo)
    fun onAdLoadFailed(error: IronSourceError)
    fun onAdScreenPresented(adInfo: AdInfo)
    fun onAdScreenDismissed(adInfo: AdInfo)
    fun onAdLeftApplication(adInfo: AdInfo)
    fun onAdClicked(adInfo: AdInfo)
}
