/*
 * Shows banner, interstitial and rewarded ads through the LevelPlay mediation SDK, or through
 * Unity Ads directly when UnityAdsInitializer.useUnityDirect is set, which here covers only
 * interstitial and rewarded ads. In LevelPlay mode the companion holds one set of permanent
 * listeners and shared state for each ad type: the caller's callback, the placement waiting on a
 * load, and an eight-second timeout. A request stores its callback, then shows a ready ad at once,
 * or records its placement and starts a load. The listener shows the pending placement once the ad
 * is ready, and a close, a failure or the timeout runs the callback and clears it. In direct mode
 * each request keeps its callback and timeout in local closures instead.
 */
package com.privobex.tv.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.privobex.tv.R
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

/**
 * Both constructor values may be null. With a null activity every load-and-show method returns at
 * once, and the interstitial and rewarded methods still run their callback first.
 */
class UnityAdsManager(private val activity: Activity?, private val adsConfig: AdsConfigManager?) {

    /**
     * This state belongs to the class, not to an instance, so a request made through one manager
     * can replace the callback, pending placement or timeout set through another.
     */
    companion object {
        private const val TAG = "!!!ADS!!!"
        /**
         * The one banner created most recently. A new banner request destroys and detaches it
         * first, and the creating activity's onDestroy clears it only while it is still this same
         * layout.
         */
        private var mIronSourceBannerLayout: IronSourceBannerLayout? = null
        /**
         * Callbacks for the outstanding LevelPlay interstitial and rewarded requests. Every path
         * that invokes one sets it to null straight after, so a later event finds nothing to run.
         */
        private var currentInterstitialCallback: (() -> Unit)? = null
        private var currentRewardedCallback: (() -> Unit)? = null
        /**
         * Non-null only while a LevelPlay load was started because no ad was ready. The ready
         * listener shows this placement, and the timeout acts only while the value still equals
         * its own placement.
         */
        private var pendingInterstitialPlacementId: String? = null
        private var pendingRewardedPlacementId: String? = null
        /**
         * The last posted timeout for each ad type, kept so that the next request can remove it
         * from mainHandler.
         */
        private var interstitialTimeout: Runnable? = null
        private var rewardedTimeout: Runnable? = null
        private var isListenersInitialized = false
        /**
         * Handler on the main looper. Shows, timeouts and runOnMainThread work are posted here.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Inicializa los listeners permanentes para LevelPlay (una sola vez).
         */
        fun initializeListeners() {
            // Setting a listener replaces the SDK's single listener for that ad type, so later
            // calls return here and the listeners are registered only once while the flag stays
            // true.
            if (isListenersInitialized) return
            
            Log.d(TAG, "!!!ADS!!! Initializing permanent LevelPlay listeners...")
            
            // Interstitial Listener
            IronSource.setLevelPlayInterstitialListener(object : LevelPlayInterstitialListener {
                // Runs whenever an interstitial finishes loading, but it shows an ad only when a
                // placement is pending. The pending id is cleared before the post, so a second
                // ready event cannot show the same placement again.
                override fun onAdReady(adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [IS] Interstitial Ready from ${adInfo.adNetwork}")
                    pendingInterstitialPlacementId?.let { pid ->
                        Log.d(TAG, "!!!ADS!!! [IS] Showing pending interstitial for: $pid")
                        pendingInterstitialPlacementId = null
                        // The show is posted to the main thread. If it throws, the stored callback
                        // runs so the caller does not wait for a close that will never come.
                        mainHandler.post {
                            try {
                                IronSource.showInterstitial(pid)
                            } catch (e: Exception) {
                                Log.e(TAG, "!!!ADS!!! [IS] Error showing pending interstitial: ${e.message}")
                                currentInterstitialCallback?.invoke()
                                currentInterstitialCallback = null
                            }
                        }
                    }
                }

                // A failed load releases the caller only when a request is pending. A failure with
                // nothing pending is only logged.
                override fun onAdLoadFailed(error: IronSourceError) {
                    Log.e(TAG, "!!!ADS!!! [IS] Interstitial Load Failed: ${error.errorMessage} (Code: ${error.errorCode})")
                    if (pendingInterstitialPlacementId != null) {
                        pendingInterstitialPlacementId = null
                        currentInterstitialCallback?.invoke()
                        currentInterstitialCallback = null
                    }
                }

                // Opening, a successful show and a click all leave the callback stored, so the
                // caller keeps waiting until the close or a show failure.
                override fun onAdOpened(adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [IS] Interstitial Opened")
                }

                override fun onAdShowSucceeded(adInfo: AdInfo) {}

                override fun onAdShowFailed(error: IronSourceError, adInfo: AdInfo) {
                    Log.e(TAG, "!!!ADS!!! [IS] Interstitial Show Failed: ${error.errorMessage}")
                    currentInterstitialCallback?.invoke()
                    currentInterstitialCallback = null
                }

                override fun onAdClicked(adInfo: AdInfo) {}

                // The normal end of a shown interstitial: the stored callback runs once and is
                // cleared.
                override fun onAdClosed(adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [IS] Interstitial Closed")
                    currentInterstitialCallback?.invoke()
                    currentInterstitialCallback = null
                }
            })

            // Rewarded Listener
            IronSource.setLevelPlayRewardedVideoListener(object : LevelPlayRewardedVideoListener {
                // Mirrors the interstitial ready path. The pending rewarded placement is cleared,
                // then shown on the main thread, and the callback runs if the show throws.
                override fun onAdAvailable(adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [RV] Rewarded Available from ${adInfo.adNetwork}")
                    pendingRewardedPlacementId?.let { pid ->
                        Log.d(TAG, "!!!ADS!!! [RV] Showing pending rewarded for: $pid")
                        pendingRewardedPlacementId = null
                        mainHandler.post {
                            try {
                                IronSource.showRewardedVideo(pid)
                            } catch (e: Exception) {
                                Log.e(TAG, "!!!ADS!!! [RV] Error showing pending rewarded: ${e.message}")
                                currentRewardedCallback?.invoke()
                                currentRewardedCallback = null
                            }
                        }
                    }
                }

                // Releases the caller only when a rewarded request is waiting. An unavailable
                // event with nothing pending is only logged.
                override fun onAdUnavailable() {
                    Log.w(TAG, "!!!ADS!!! [RV] Rewarded Unavailable")
                    if (pendingRewardedPlacementId != null) {
                        pendingRewardedPlacementId = null
                        currentRewardedCallback?.invoke()
                        currentRewardedCallback = null
                    }
                }

                override fun onAdOpened(adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [RV] Rewarded Opened")
                }

                override fun onAdShowFailed(error: IronSourceError, adInfo: AdInfo) {
                    Log.e(TAG, "!!!ADS!!! [RV] Rewarded Show Failed: ${error.errorMessage}")
                    currentRewardedCallback?.invoke()
                    currentRewardedCallback = null
                }

                override fun onAdClicked(placement: Placement?, adInfo: AdInfo) {}

                // Earning the reward does not invoke currentRewardedCallback. That callback runs
                // on close or on show failure, whether or not a reward was earned.
                override fun onAdRewarded(placement: Placement?, adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [RV] Reward Earned!")
                }

                override fun onAdClosed(adInfo: AdInfo) {
                    Log.d(TAG, "!!!ADS!!! [RV] Rewarded closed")
                    currentRewardedCallback?.invoke()
                    currentRewardedCallback = null
                }
            })
            // Set only after both listeners are registered.
            isListenersInitialized = true
        }
    }

    /**
     * Runs action inline when already on the main looper, so it finishes before the caller goes
     * on. From any other thread it is posted and runs later.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * Creates a fresh LevelPlay banner and, once it loads, places it at the bottom of container.
     * With no container the banner still loads but is never attached. Nothing happens in direct
     * mode or without an activity, and an exception here is logged rather than thrown.
     */
    fun loadAndShowBannerAd(placementId: String, container: ViewGroup? = null) {
        if (activity == null) {
            Log.w(TAG, "!!!ADS!!! Cannot show banner - activity is null")
            return
        }

        if (UnityAdsInitializer.useUnityDirect) {
            Log.w(TAG, "!!!ADS!!! [UnityDirect] Banner ads not supported in direct mode. Skipping.")
            return
        }

        runOnMainThread {
            try {
                Log.d(TAG, "!!!ADS!!! Requesting LevelPlay Banner: $placementId")
                // Capping is only logged. Loading goes ahead whether or not the placement is
                // capped.
                if (!IronSource.isBannerPlacementCapped(placementId)) {
                    Log.d(TAG, "!!!ADS!!! Placement $placementId is not capped, proceeding")
                }
                
                // Any earlier banner is destroyed and taken off its parent before the new one is
                // created, so the field always points to a single live layout.
                mIronSourceBannerLayout?.let {
                    IronSource.destroyBanner(it)
                    (it.parent as? ViewGroup)?.removeView(it)
                }
                
                val layout = IronSource.createBanner(activity, ISBannerSize.BANNER)
                mIronSourceBannerLayout = layout
                // The banner holds its activity, so it is destroyed and released when the activity is.
                (activity as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        // A later banner request replaces mIronSourceBannerLayout. This identity
                        // check keeps an older activity's destroy event from destroying the newer
                        // banner or clearing the field.
                        if (mIronSourceBannerLayout !== layout) return
                        IronSource.destroyBanner(layout)
                        mIronSourceBannerLayout = null
                    }
                })
                
                layout.setLevelPlayBannerListener(object : LevelPlayBannerListener {
                    // The banner is added to the container only after it has loaded, so a failed
                    // load leaves the container untouched.
                    override fun onAdLoaded(adInfo: AdInfo) {
                        Log.d(TAG, "!!!ADS!!! [Banner] Loaded from: ${adInfo.adNetwork}")
                        container?.let {
                            addBannerToContainer(it, layout)
                        } ?: Log.w(TAG, "!!!ADS!!! [Banner] No container provided to show")
                    }
                    override fun onAdLoadFailed(error: IronSourceError) {
                        Log.e(TAG, "!!!ADS!!! [Banner] Load Failed: ${error.errorMessage} (Code: ${error.errorCode})")
                        // Error code 606 gets a second, critical log line naming the placement.
                        // Every other code is logged only once.
                        if (error.errorCode == 606) {
                            Log.e(TAG, "!!!ADS!!! CRITICAL: Banner placement '$placementId' not found or invalid App Key in Dashboard!")
                        }
                    }
                    override fun onAdScreenPresented(adInfo: AdInfo) {}
                    override fun onAdScreenDismissed(adInfo: AdInfo) {}
                    override fun onAdLeftApplication(adInfo: AdInfo) {}
                    override fun onAdClicked(adInfo: AdInfo) {}
                })
                
                Log.d(TAG, "!!!ADS!!! Calling IronSource.loadBanner for $placementId")
                IronSource.loadBanner(layout, placementId)
            } catch (e: Exception) {
                Log.e(TAG, "!!!ADS!!! Exception loading LevelPlay banner: ${e.message}", e)
            }
        }
    }

    /**
     * Moves banner into container. It is first detached from any old parent, because addView
     * throws for a view that already has one. Then an older banner is removed in a way that
     * depends on the kind of container.
     */
    private fun addBannerToContainer(container: ViewGroup, banner: IronSourceBannerLayout) {
        try {
            (banner.parent as? ViewGroup)?.removeView(banner)
            
            // A container with the id banner_container holds only the banner, so all of its
            // children are removed.
            val isDedicated = container.id == R.id.banner_container
            // View.NO_ID means the container has no id.
            val isShared = container.id == android.R.id.content || container.id == View.NO_ID

            if (isDedicated) {
                Log.d(TAG, "!!!ADS!!! Clearing dedicated banner container")
                container.removeAllViews()
            } else if (isShared) {
                for (i in 0 until container.childCount) {
                    if (container.getChildAt(i) is IronSourceBannerLayout) {
                        container.removeViewAt(i)
                        break
                    }
                }
            } else {
                // Any other container is handled the same way: only the first old banner child
                // found is removed.
                Log.d(TAG, "!!!ADS!!! Safe-adding banner to generic/root container")
                for (i in 0 until container.childCount) {
                    if (container.getChildAt(i) is IronSourceBannerLayout) {
                        container.removeViewAt(i)
                        break
                    }
                }
            }

            // Full width, content height, anchored to the bottom edge.
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            container.addView(banner, params)
            // Moves the banner to the end of the child order so that it draws above overlapping
            // siblings.
            banner.bringToFront()
            Log.d(TAG, "!!!ADS!!! Banner added to view container successfully")
        } catch (e: Exception) {
            Log.e(TAG, "!!!ADS!!! Error adding banner to container: ${e.message}")
        }
    }

    /**
     * Shows an interstitial and calls onAdClosed when it ends, fails or times out, so the caller
     * can continue in every case. Without an activity the callback runs at once.
     */
    fun loadAndShowInterstitialAd(placementId: String, onAdClosed: (() -> Unit)? = null) {
        if (activity == null) {
            onAdClosed?.invoke()
            return
        }

        if (UnityAdsInitializer.useUnityDirect) {
            runOnMainThread {
                Log.d(TAG, "!!!ADS!!! [UnityDirect] Loading interstitial: $placementId")
                // Set when the timeout fires. A load callback that comes after that returns
                // without showing, so the caller is released only once from the load side. For
                // example, a load finishing at 9 s is ignored after the 8 s timeout has fired.
                var loadTimedOut = false
                val loadTimeoutRunnable = Runnable {
                    loadTimedOut = true
                    Log.w(TAG, "!!!ADS!!! [UnityDirect] Interstitial load timed out! Invoking callback.")
                    onAdClosed?.invoke()
                }
                // 8000 ms: if no load callback has arrived after eight seconds, the caller is
                // released.
                mainHandler.postDelayed(loadTimeoutRunnable, 8000)

                UnityAds.load(placementId, object : IUnityAdsLoadListener {
                    override fun onUnityAdsAdLoaded(loadedPlacementId: String) {
                        if (loadTimedOut) return
                        // The timeout is removed before the show, so the eight-second limit does
                        // not end an ad that is still playing.
                        mainHandler.removeCallbacks(loadTimeoutRunnable)
                        Log.d(TAG, "!!!ADS!!! [UnityDirect] Interstitial loaded, showing")
                        try {
                            UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                                override fun onUnityAdsShowFailure(shownPlacementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                                    Log.e(TAG, "!!!ADS!!! [UnityDirect] Interstitial show failed: $message")
                                    onAdClosed?.invoke()
                                }
                                override fun onUnityAdsShowStart(shownPlacementId: String) {}
                                override fun onUnityAdsShowClick(shownPlacementId: String) {}
                                // The callback runs whatever the completion state is.
                                override fun onUnityAdsShowComplete(shownPlacementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                                    onAdClosed?.invoke()
                                }
                            })
                        } catch (e: Exception) {
                            Log.e(TAG, "!!!ADS!!! [UnityDirect] Exception calling UnityAds.show for interstitial: ${e.message}")
                            onAdClosed?.invoke()
                        }
                    }

                    override fun onUnityAdsFailedToLoad(failedPlacementId: String, error: UnityAds.UnityAdsLoadError?, message: String?) {
                        if (loadTimedOut) return
                        mainHandler.removeCallbacks(loadTimeoutRunnable)
                        Log.e(TAG, "!!!ADS!!! [UnityDirect] Interstitial load failed: $message")
                        onAdClosed?.invoke()
                    }
                })
            }
            return
        }

        // LevelPlay mode. The listeners are registered first so the events for this request update
        // the shared state.
        initializeListeners()
        // Stored before showing or loading, so the listener methods find it. Any callback from an
        // earlier request that has not finished yet is overwritten and will not run, and that
        // request's timeout is dropped so it cannot release this caller early.
        currentInterstitialCallback = onAdClosed
        interstitialTimeout?.let { mainHandler.removeCallbacks(it) }
        
        // A loaded ad is shown at once and no timeout is posted. The callback then waits only for
        // the close or a show failure.
        if (IronSource.isInterstitialReady()) {
            Log.d(TAG, "!!!ADS!!! Interstitial is READY, showing for: $placementId")
            runOnMainThread {
                IronSource.showInterstitial(placementId)
            }
        } else {
            Log.d(TAG, "!!!ADS!!! Interstitial NOT ready. Loading and storing as pending for: $placementId")
            // Recorded before loading so the onAdReady that follows shows this placement.
            pendingInterstitialPlacementId = placementId
            IronSource.loadInterstitial()
            
            // Acts only if this placement is still pending. Example: a request for p at 0 s that
            // becomes ready at 3 s clears pending, so the check at 8 s fails and nothing runs. If
            // neither ready nor failure came, the callback runs at 8 s and pending is cleared.
            interstitialTimeout = Runnable {
                if (pendingInterstitialPlacementId == placementId) {
                    Log.w(TAG, "!!!ADS!!! Interstitial load timed out! Invoking callback.")
                    pendingInterstitialPlacementId = null
                    currentInterstitialCallback?.invoke()
                    currentInterstitialCallback = null
                }
            }.also { mainHandler.postDelayed(it, 8000) }
        }
    }

    /**
     * Same flow as loadAndShowInterstitialAd, for rewarded ads. onRewardEarned runs when the ad
     * closes, fails to load or show, or times out, so a call does not show that a reward was
     * earned. Without an activity it runs at once.
     */
    fun loadAndShowRewardedAd(placementId: String, onRewardEarned: (() -> Unit)? = null) {
        if (activity == null) {
            onRewardEarned?.invoke()
            return
        }

        if (UnityAdsInitializer.useUnityDirect) {
            runOnMainThread {
                Log.d(TAG, "!!!ADS!!! [UnityDirect] Loading rewarded: $placementId")
                var loadTimedOut = false
                // Same timeout scheme as the direct interstitial path: a late load callback finds
                // the flag set and does nothing.
                val loadTimeoutRunnable = Runnable {
                    loadTimedOut = true
                    Log.w(TAG, "!!!ADS!!! [UnityDirect] Rewarded load timed out! Invoking callback.")
                    onRewardEarned?.invoke()
                }
                mainHandler.postDelayed(loadTimeoutRunnable, 8000)

                UnityAds.load(placementId, object : IUnityAdsLoadListener {
                    override fun onUnityAdsAdLoaded(loadedPlacementId: String) {
                        if (loadTimedOut) return
                        mainHandler.removeCallbacks(loadTimeoutRunnable)
                        Log.d(TAG, "!!!ADS!!! [UnityDirect] Rewarded loaded, showing")
                        try {
                            UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                                override fun onUnityAdsShowFailure(shownPlacementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                                    Log.e(TAG, "!!!ADS!!! [UnityDirect] Rewarded show failed: $message")
                                    onRewardEarned?.invoke()
                                }
                                override fun onUnityAdsShowStart(shownPlacementId: String) {}
                                override fun onUnityAdsShowClick(shownPlacementId: String) {}
                                override fun onUnityAdsShowComplete(shownPlacementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                                    // Runs for any completion state, so a skipped ad also invokes
                                    // onRewardEarned.
                                    onRewardEarned?.invoke()
                                }
                            })
                        } catch (e: Exception) {
                            Log.e(TAG, "!!!ADS!!! [UnityDirect] Exception calling UnityAds.show for rewarded: ${e.message}")
                            onRewardEarned?.invoke()
                        }
                    }

                    override fun onUnityAdsFailedToLoad(failedPlacementId: String, error: UnityAds.UnityAdsLoadError?, message: String?) {
                        if (loadTimedOut) return
                        mainHandler.removeCallbacks(loadTimeoutRunnable)
                        Log.e(TAG, "!!!ADS!!! [UnityDirect] Rewarded load failed: $message")
                        onRewardEarned?.invoke()
                    }
                })
            }
            return
        }

        initializeListeners()
        // Stored before showing or loading so the permanent rewarded listener can invoke it. It
        // replaces any earlier pending rewarded callback, whose timeout is dropped.
        currentRewardedCallback = onRewardEarned
        rewardedTimeout?.let { mainHandler.removeCallbacks(it) }

        // An available ad is shown at once and no timeout is posted.
        if (IronSource.isRewardedVideoAvailable()) {
            Log.d(TAG, "!!!ADS!!! Rewarded ad is AVAILABLE, showing for: $placementId")
            runOnMainThread {
                IronSource.showRewardedVideo(placementId)
            }
        } else {
            Log.d(TAG, "!!!ADS!!! Rewarded NOT available. Loading and storing as pending for: $placementId")
            // Set before loadRewardedVideo so the availability event that follows finds it.
            pendingRewardedPlacementId = placementId
            IronSource.loadRewardedVideo()
            
            // Eight seconds after the load starts, if this placement is still pending, the caller
            // is released as if the ad had ended.
            rewardedTimeout = Runnable {
                if (pendingRewardedPlacementId == placementId) {
                    Log.w(TAG, "!!!ADS!!! Rewarded load timed out! Loading content anyway.")
                    pendingRewardedPlacementId = null
                    currentRewardedCallback?.invoke()
                    currentRewardedCallback = null
                }
            }.also { mainHandler.postDelayed(it, 8000) }
        }
    }
}
