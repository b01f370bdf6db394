/*
 * Plays a title in an ExoPlayer that this fragment owns. onViewCreated builds the player and the
 * ad helper, then chains the optional rewarded ad, the interstitial and load through callbacks.
 * load asks the provider for servers, turns the first usable one into a media source, and hands it
 * to play, possibly after an in-player ad. Each step may finish later than the last, so load and
 * play both check that the view still exists.
 */
package com.privobex.tv.fragments.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import com.privobex.tv.R
import com.privobex.tv.models.Video
import com.privobex.tv.utils.AdIntegrationHelper
import com.privobex.tv.utils.CineMatecaConstants
import com.privobex.tv.utils.UserPreferences
import com.privobex.tv.utils.showInterstitialAd
import com.privobex.tv.utils.showRewardedAd
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The player destination: the current provider's servers for the title, the first that gives a
 * playable video, played with ExoPlayer after the ads the admin API turns on. The main screen
 * tells it when the user leaves the app.
 */
class PlayerMobileFragment : Fragment() {

    /**
     * Anyone can read this, but it is assigned only here, in onViewCreated, so it is valid once
     * the view exists.
     */
    lateinit var player: ExoPlayer
        private set
    private lateinit var adIntegration: AdIntegrationHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_player_mobile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        player = ExoPlayer.Builder(requireContext()).build()
        player.setVideoSurfaceView(view.findViewById(R.id.sv_player))
        // The ad helper is handed this same player.
        adIntegration = AdIntegrationHelper(requireContext(), player)

        // The unlock comes first, then the interstitial, then the video.
        val start = { if (CineMatecaConstants.SHOW_INTERSTITIAL_BEFORE_PLAY) showInterstitialAd { load() } else load() }
        // Both values from the rewarded ad's callback are ignored, so playback continues however
        // that ad ends.
        if (CineMatecaConstants.UNLOCK_CONTENT_WITH_ADS) showRewardedAd { _, _ -> start() } else start()
    }

    private fun load() {
        // Ad callbacks may arrive after the view is gone. In that case there is no view lifecycle
        // owner, and nothing loads.
        val owner = viewLifecycleOwnerLiveData.value ?: return
        owner.lifecycleScope.launch {
            val args = requireArguments()
            // With no current provider, the load ends without any message.
            val provider = UserPreferences.currentProvider ?: return@launch
            var error: Throwable? = null
            // For example, take servers A, B and C where A's video fails. error keeps A's
            // exception, B's source is returned, and C is never asked.
            val source = try {
                @Suppress("DEPRECATION")
                val servers = provider.getServers(args.getString("id")!!, args.getSerializable("videoType") as Video.Type)
                // A server whose video cannot be had, or not be played here, gives way to the next.
                servers.firstNotNullOfOrNull { server ->
                    runCatching { mediaSource(provider.getVideo(server), args) }.onFailure { error = it }.getOrNull()
                }
            } catch (e: Exception) {
                error = e
                null
            }
            // This stops here if the view's scope was cancelled during loading, so nothing is
            // shown or played for a view that is gone.
            ensureActive()
            when {
                // A null source with no error means the server list was empty, which gives the
                // no-servers message.
                source == null -> Toast.makeText(
                    requireContext(),
                    error?.let { getString(R.string.player_error, it.message) } ?: getString(R.string.player_no_servers),
                    Toast.LENGTH_LONG
                ).show()
                // play runs only inside the in-player ad's callback.
                CineMatecaConstants.ADS_ENABLED_IN_PLAYER -> adIntegration.loadAndPlayAd { play(source) }
                else -> play(source)
            }
        }
    }

    private fun mediaSource(video: Video, args: Bundle): MediaSource {
        val item = MediaItem.Builder()
            .setUri(video.source)
            .setMimeType(video.type)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(args.getString("title")).setSubtitle(args.getString("subtitle")).build())
            .build()
        // The video's headers are sent on every HTTP request the source makes, and video.type sets
        // the item's MIME type.
        val dataSource = DefaultHttpDataSource.Factory().setDefaultRequestProperties(video.headers)
        return DefaultMediaSourceFactory(dataSource).createMediaSource(item)
    }

    private fun play(source: MediaSource) {
        // An ad callback may come after the view is destroyed; in that case the source is dropped
        // without playing.
        if (view == null) return
        player.setMediaSource(source)
        player.prepare()
        player.play()
    }

    fun onUserLeaveHint() {
        player.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ad helper is cleaned up with the view, since it was created in onViewCreated.
        adIntegration.cleanup()
    }
}
