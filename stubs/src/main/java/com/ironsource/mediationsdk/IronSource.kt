// Stand-in for the IronSource/LevelPlay SDK (not served here): a network that serves one plain placeholder ad; set IronSource.noFill for "no fill".
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener

object IronSource {
    /** When true, every load fails: onAdLoadFailed (errorCode 509) for interstitials and banners, onAdUnavailable for rewarded. */
    @JvmStatic var noFill = false

    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    private const val NO_FILL = 509
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val adInfo = AdInfo("placeholder")
    private var interstitialListener: LevelPlayInterstitialListener? = null
    private var rewardedListener: LevelPlayRewardedVideoListener? = null
    private var interstitialReady = false
    private var rewardedAvailable = false

    @JvmStatic fun setLogListener(listener: LogListener) {}
    @JvmStatic fun setAdaptersDebug(enabled: Boolean) {}
    @JvmStatic fun shouldTrackNetworkState(context: Context, track: Boolean) {}
    /**
     * Does nothing, and loads here need no init first; the real SDK must be initialised before it
     * serves ads.
     */
    @JvmStatic fun init(context: Context, appKey: String, vararg adUnits: AD_UNIT) {}
    @JvmStatic fun onResume(activity: Activity) {}
    @JvmStatic fun onPause(activity: Activity) {}

    @JvmStatic fun setLevelPlayInterstitialListener(listener: LevelPlayInterstitialListener?) { interstitialListener = listener }
    @JvmStatic fun setLevelPlayRewardedVideoListener(listener: LevelPlayRewardedVideoListener?) { rewardedListener = listener }

    @JvmStatic fun isInterstitialReady(): Boolean = interstitialReady

    @JvmStatic fun loadInterstitial() {
        main.post {
            if (noFill) { interstitialReady = false; interstitialListener?.onAdLoadFailed(IronSourceError(NO_FILL, "No fill")) }
            else { interstitialReady = true; interstitialListener?.onAdReady(adInfo) }
        }
    }

    /**
     * No ad screen opens and [placementName] is ignored: opened, show-succeeded and closed are
     * called one after another in the same posted task, with no user in between.
     */
    @JvmStatic fun showInterstitial(placementName: String) {
        main.post {
            val listener = interstitialListener
            if (!interstitialReady) { listener?.onAdShowFailed(IronSourceError(NO_FILL, "No ad loaded"), adInfo); return@post }
            interstitialReady = false
            listener?.onAdOpened(adInfo)
            listener?.onAdShowSucceeded(adInfo)
            listener?.onAdClosed(adInfo)
        }
    }

    @JvmStatic fun isRewardedVideoAvailable(): Boolean = rewardedAvailable

    @JvmStatic fun loadRewardedVideo() {
        main.post {
            if (noFill) { rewardedAvailable = false; rewardedListener?.onAdUnavailable() }
            else { rewardedAvailable = true; rewardedListener?.onAdAvailable(adInfo) }
        }
    }

    /**
     * Always calls onAdRewarded between opened and closed; the real SDK does not promise that the
     * reward comes before the close.
     */
    @JvmStatic fun showRewardedVideo(placementName: String) {
        main.post {
            val listener = rewardedListener
            if (!rewardedAvailable) { listener?.onAdShowFailed(IronSourceError(NO_FILL, "No ad loaded"), adInfo); return@post }
            rewardedAvailable = false
            listener?.onAdOpened(adInfo)
            listener?.onAdRewarded(Placement(placementName), adInfo)
            listener?.onAdClosed(adInfo)
        }
    }

    /**
     * Always false, where the real SDK reports true for placements capped or paced in its
     * settings.
     */
    @JvmStatic fun isBannerPlacementCapped(placementName: String): Boolean = false

    @JvmStatic fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout = IronSourceBannerLayout(activity, size)

    @JvmStatic fun loadBanner(banner: IronSourceBannerLayout, placementName: String) {
        main.post {
            val listener = banner.bannerListener
            if (noFill) { listener?.onAdLoadFailed(IronSourceError(NO_FILL, "No fill")); return@post }
            if (banner.childCount == 0) {
                banner.addView(TextView(banner.context).apply { text = "Anuncio"; gravity = Gravity.CENTER },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            }
            listener?.onAdLoaded(adInfo)
        }
    }

    @JvmStatic fun destroyBanner(banner: IronSourceBannerLayout) {
        banner.setLevelPlayBannerListener(null)
        banner.removeAllViews()
    }
}

class ISBannerSize(val description: String) {
    companion object {
        @JvmField val BANNER = ISBannerSize("BANNER")
    }
}

/** A plain FrameLayout; a successful loadBanner puts a TextView saying "Anuncio" in it. */
class IronSourceBannerLayout(activity: Activity, val size: ISBannerSize) : FrameLayout(activity) {
    internal var bannerListener: LevelPlayBannerListener? = null
        private set

    fun setLevelPlayBannerListener(listener: LevelPlayBannerListener?) { bannerListener = listener }
}
