/*
 * Builds the navigation requests used to leave the TV show screen. Each private data class pairs
 * one action id from R with the argument Bundle that its destination reads. Callers can only get
 * these through the companion factory functions, which return them as plain NavDirections to hand
 * to a NavController. Each action's Bundle is built fresh every time arguments is read, so no
 * state is shared between requests. The providers action is taken from the main graph's
 * directions.
 */
package com.privobex.tv.fragments.tv_show

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.privobex.tv.NavMainGraphMobileDirections
import com.privobex.tv.R
import com.privobex.tv.models.Video
import java.io.Serializable

/**
 * The constructor is private, so this class is never instantiated and only its companion functions
 * are used.
 */
class TvShowMobileFragmentDirections private constructor() {
  /**
   * The action carries both the show's and the season's identity, so the destination receives show
   * title and images alongside the season id and number.
   */
  private data class ActionTvShowToSeason(
    public val tvShowId: String,
    public val tvShowTitle: String,
    public val tvShowPoster: String?,
    public val tvShowBanner: String?,
    public val seasonId: String,
    public val seasonNumber: Int,
    public val seasonTitle: String?,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tv_show_to_season

    public override val arguments: Bundle
      @SuppressLint("Range", "WrongConstant")
      get() {
        // A new Bundle is built on each read. Null optional values are still written, so the key
        // is present with a null value.
        val result = Bundle()
        result.putString("tvShowId", this.tvShowId)
        result.putString("tvShowTitle", this.tvShowTitle)
        result.putString("tvShowPoster", this.tvShowPoster)
        result.putString("tvShowBanner", this.tvShowBanner)
        result.putString("seasonId", this.seasonId)
        // seasonNumber is the only non-string argument here, so it uses putInt; the destination
        // must read it as an Int under this key.
        result.putInt("seasonNumber", this.seasonNumber)
        result.putString("seasonTitle", this.seasonTitle)
        return result
      }
  }

  /**
   * Person details are passed as id, display name and an optional image.
   */
  private data class ActionTvShowToPeople(
    public val id: String,
    public val name: String,
    public val image: String?,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tv_show_to_people

    public override val arguments: Bundle
      @SuppressLint("Range", "WrongConstant")
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("name", this.name)
        result.putString("image", this.image)
        return result
      }
  }

  /**
   * poster and banner default to null, so a caller may pass only the id, and the destination then
   * sees null for both keys.
   */
  private data class ActionTvShowToMovie(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tv_show_to_movie

    public override val arguments: Bundle
      @SuppressLint("Range", "WrongConstant")
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
      }
  }

  /**
   * This action leads back to a TV show screen, letting one show open another with the same id,
   * poster and banner arguments.
   */
  private data class ActionTvShowToTvShow(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tv_show_to_tv_show

    public override val arguments: Bundle
      @SuppressLint("Range", "WrongConstant")
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
      }
  }

  private data class ActionTvShowToPlayer(
    public val id: String,
    public val title: String,
    public val subtitle: String,
    public val videoType: Video.Type,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tv_show_to_player

    public override val arguments: Bundle
      @SuppressLint("Range", "WrongConstant")
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("title", this.title)
        result.putString("subtitle", this.subtitle)
        // The storage method is chosen at runtime. Parcelable is checked first, so a type
        // implementing both Parcelable and Serializable is parcelled. An enum type falls to
        // putSerializable, because Java enums are Serializable.
        if (Parcelable::class.java.isAssignableFrom(Video.Type::class.java)) {
          result.putParcelable("videoType", this.videoType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Video.Type::class.java)) {
          result.putSerializable("videoType", this.videoType as Serializable)
        } else {
          // This exception is thrown when arguments is read, not when the action is created, so a
          // bad Video.Type only fails at navigation time.
          throw UnsupportedOperationException(Video.Type::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * movieName falls back to a fixed default string when the caller omits it, both here and in the
   * matching factory function.
   */
  private data class ActionTvShowToComments(
    public val mediaId: String,
    public val type: String,
    public val movieName: String = "CineMatecaTv",
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tv_show_to_comments

    public override val arguments: Bundle
      @SuppressLint("Range", "WrongConstant")
      get() {
        val result = Bundle()
        result.putString("mediaId", this.mediaId)
        result.putString("type", this.type)
        result.putString("movieName", this.movieName)
        return result
      }
  }

  public companion object {
    public fun actionTvShowToSeason(
      tvShowId: String,
      tvShowTitle: String,
      tvShowPoster: String?,
      tvShowBanner: String?,
      seasonId: String,
      seasonNumber: Int,
      seasonTitle: String?,
    ): NavDirections = ActionTvShowToSeason(tvShowId, tvShowTitle, tvShowPoster, tvShowBanner,
        seasonId, seasonNumber, seasonTitle)

    public fun actionTvShowToPeople(
      id: String,
      name: String,
      image: String?,
    ): NavDirections = ActionTvShowToPeople(id, name, image)

    public fun actionTvShowToMovie(id: String, poster: String? = null, banner: String? = null): NavDirections = ActionTvShowToMovie(id, poster, banner)

    public fun actionTvShowToTvShow(
      id: String,
      poster: String? = null,
      banner: String? = null,
    ): NavDirections = ActionTvShowToTvShow(id, poster, banner)

    public fun actionTvShowToPlayer(
      id: String,
      title: String,
      subtitle: String,
      videoType: Video.Type,
    ): NavDirections = ActionTvShowToPlayer(id, title, subtitle, videoType)

    public fun actionTvShowToComments(
      mediaId: String,
      type: String,
      movieName: String = "CineMatecaTv",
    ): NavDirections = ActionTvShowToComments(mediaId, type, movieName)

    /**
     * This reuses the main graph's global action, so code on this screen can reach the providers
     * destination through the same companion as its other actions.
     */
    public fun actionGlobalProviders(): NavDirections = NavMainGraphMobileDirections.actionGlobalProviders()
  }
}
