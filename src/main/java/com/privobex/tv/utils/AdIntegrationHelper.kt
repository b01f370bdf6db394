/*
 * Fetches an ad through AdsManager on a main-thread coroutine scope, plays its video on the shared
 * ExoPlayer, then hands control back through a callback. Both loadAndPlayAd and parseVastAndPlayAd
 * end in playAd, which swaps the player's media, attaches a one-shot listener and starts playback.
 * Fetch and playback failures call onAdFinished instead, so the caller still moves on.
 * loadVastAdInfo only delivers raw VAST XML, which the caller then passes to parseVastAndPlayAd.
 * cleanup cancels the scope and releases the player.
 */
package com.privobex.tv.utils

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.privobex.tv.ads.AdsManager
import com.privobex.tv.ads.AdsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AdIntegrationHelper(
    private val context: Context,
    private val exoPlayer: ExoPlayer
) {
    private val adsManager = AdsManager()
    /**
     * Every fetch is launched in this one scope, so a single cancel in cleanup stops all of them
     * together.
     */
    private val scope = MainScope()

    fun loadAndPlayAd(onAdFinished: () -> Unit) {
        scope.launch(Dispatchers.Main) {
            // On a Loading result nothing happens, so onAdFinished is not called for that outcome.
            when (val result = adsManager.fetchAd()) {
                is AdsResult.Success -> {
                    val adData = result.data
                    Log.d("AdIntegration", "Ad loaded: ${adData.title}")
                    playAd(adData.videoUrl, adData.duration, adData.skipOffset, onAdFinished)
                }
                is AdsResult.Error -> {
                    Log.e("AdIntegration", "Error loading ad: ${result.message}")
                    onAdFinished()
                }
                is AdsResult.Loading -> {}
            }
        }
    }

    private fun playAd(videoUrl: String, duration: Int, skipOffset: Int, onAdFinished: () -> Unit) {
        try {
            val mediaItem = MediaItem.fromUri(videoUrl)
            // This replaces whatever media the shared player already held.
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            
            // Removes itself on STATE_ENDED or an error so onAdFinished runs once per ad and the
            // listener does not fire again for later media on this shared player.
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        Log.d("AdIntegration", "Ad finished")
                        exoPlayer.removeListener(this)
                        onAdFinished()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e("AdIntegration", "Ad failed: ${error.message}")
                    exoPlayer.removeListener(this)
                    onAdFinished()
                }
            })
            
            exoPlayer.play()
            // Duration and skipOffset are only logged here; this code does not enforce any skip.
            Log.d("AdIntegration", "Playing ad - Duration: ${duration}s, Skip after: ${skipOffset}s")
        } catch (e: Exception) {
            Log.e("AdIntegration", "Error playing ad: ${e.message}")
            onAdFinished()
        }
    }

    fun loadVastAdInfo(adId: Int, onVastLoaded: (String) -> Unit) {
        scope.launch(Dispatchers.Main) {
            when (val result = adsManager.fetchVastAd(adId)) {
                is AdsResult.Success -> {
                    val vastXml = result.data
                    Log.d("AdIntegration", "VAST XML received, length: ${vastXml.length}")
                    onVastLoaded(vastXml)
                }
                is AdsResult.Error -> {
                    // On error, onVastLoaded is never called and the caller gets no other signal.
                    Log.e("AdIntegration", "Error loading VAST: ${result.message}")
                }
                is AdsResult.Loading -> {}
            }
        }
    }

    fun parseVastAndPlayAd(vastXml: String, onAdFinished: () -> Unit) {
        try {
            // A null result and a thrown exception both end in onAdFinished without any playback.
            val adData = adsManager.parseVastXml(vastXml)
            if (adData != null) {
                playAd(adData.videoUrl, adData.duration, adData.skipOffset, onAdFinished)
            } else {
                Log.w("AdIntegration", "Could not parse VAST XML")
                onAdFinished()
            }
        } catch (e: Exception) {
            Log.e("AdIntegration", "Error parsing VAST: ${e.message}")
            onAdFinished()
        }
    }

    /**
     * The player cannot be used after release; an ad fetch still running is cancelled.
     */
    fun cleanup() {
        // The scope is cancelled before the release, so a fetch that is still pending cannot
        // resume and call playAd on a released player.
        scope.cancel()
        exoPlayer.stop()
        exoPlayer.release()
    }
}
