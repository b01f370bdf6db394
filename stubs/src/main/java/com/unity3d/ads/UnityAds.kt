// Stand-in for the Unity Ads SDK (not served here): a network that serves one plain placeholder ad; set UnityAds.noFill for "no fill".
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {
    /** When true, every load fails with [UnityAdsLoadError.NO_FILL]. */
    @JvmStatic var noFill = false

    private var initialized = false
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean) = initialize(context, gameId, testMode, null)

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) {
        // Always completes, ignoring [gameId] and [testMode]; the real SDK can report
        // onInitializationFailed, for instance for a bad game id.
        main.post {
            initialized = true
            listener?.onInitializationComplete()
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun load(placementId: String, listener: IUnityAdsLoadListener?) {
        main.post {
            if (noFill) listener?.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill")
            else listener?.onUnityAdsAdLoaded(placementId)
        }
    }

    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener?) {
        // Starts and completes even when nothing was loaded and shows no screen; the real SDK
        // reports onUnityAdsShowFailure when no ad is ready.
        main.post {
            listener?.onUnityAdsShowStart(placementId)
            listener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
        }
    }

    enum class UnityAdsInitializationError { INTERNAL_ERROR }
    enum class UnityAdsLoadError { NO_FILL }
    enum class UnityAdsShowError { INTERNAL_ERROR }
    enum class UnityAdsShowCompletionState { COMPLETED }
}

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowClick(placementId: String)
    fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
}
