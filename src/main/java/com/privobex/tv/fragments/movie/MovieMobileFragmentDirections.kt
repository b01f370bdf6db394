/*
 * Builds the NavDirections objects that move from the movie screen to the player, a person,
 * another movie, a TV show, comments, or the global providers destination. Callers go through the
 * companion factories. Each factory wraps its arguments in a private data class whose actionId
 * picks the navigation action and whose arguments getter packs the fields into a new Bundle under
 * fixed string keys. The receiving screen reads those same keys back, so a key renamed here must
 * also be renamed there. Because these are data classes, two directions built with equal arguments
 * compare equal.
 */
package com.privobex.tv.fragments.movie

import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.CheckResult
import androidx.navigation.NavDirections
import com.privobex.tv.NavMainGraphMobileDirections
import com.privobex.tv.R
import com.privobex.tv.models.Video
import java.io.Serializable

class MovieMobileFragmentDirections private constructor() {
  private data class ActionMovieToPlayer(
    public val id: String,
    public val title: String,
    public val subtitle: String,
    public val videoType: Video.Type
  ) : NavDirections {
    public override val actionId: Int = R.id.action_movie_to_player

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("title", this.title)
        result.putString("subtitle", this.subtitle)
        // The branch is chosen at runtime from the interfaces Video.Type implements, and
        // Parcelable is checked first. If Video.Type is a plain enum, it takes the Serializable
        // branch, because Java enums implement Serializable.
        if (Parcelable::class.java.isAssignableFrom(Video.Type::class.java)) {
          result.putParcelable("videoType", this.videoType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Video.Type::class.java)) {
          result.putSerializable("videoType", this.videoType as Serializable)
        } else {
          // This is thrown only when arguments is read, for example during navigation, and not
          // when the direction is built.
          throw UnsupportedOperationException(Video.Type::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  private data class ActionMovieToPeople(
    public val id: String,
    public val name: String,
    public val image: String?
  ) : NavDirections {
    public override val actionId: Int = R.id.action_movie_to_people

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("name", this.name)
        // A null image is still stored under its key, so the receiver sees the key as present but
        // with a null value.
        result.putString("image", this.image)
        return result
      }
  }

  /**
   * This class sends the same three keys as ActionMovieToTvShow, and the two differ only in
   * actionId, so both targets must accept id, poster and banner.
   */
  private data class ActionMovieToMovie(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_movie_to_movie

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
      }
  }

  private data class ActionMovieToTvShow(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_movie_to_tv_show

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
      }
  }

  private data class ActionMovieToComments(
    public val mediaId: String,
    public val type: String,
    public val movieName: String = "CineMatecaTv"
  ) : NavDirections {
    public override val actionId: Int = R.id.action_movie_to_comments

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("mediaId", this.mediaId)
        result.putString("type", this.type)
        result.putString("movieName", this.movieName)
        return result
      }
  }

  public companion object {
    /**
     * Lint warns if the returned NavDirections is discarded, since building it does not navigate
     * by itself.
     */
    @CheckResult
    public fun actionMovieToPlayer(
      id: String,
      title: String,
      subtitle: String,
      videoType: Video.Type,
    ): NavDirections = ActionMovieToPlayer(id, title, subtitle, videoType)

    @CheckResult
    public fun actionMovieToPeople(
      id: String,
      name: String,
      image: String?,
    ): NavDirections = ActionMovieToPeople(id, name, image)

    @CheckResult
    public fun actionMovieToMovie(
      id: String,
      poster: String? = null,
      banner: String? = null,
    ): NavDirections = ActionMovieToMovie(id, poster, banner)

    @CheckResult
    public fun actionMovieToTvShow(
      id: String,
      poster: String? = null,
      banner: String? = null,
    ): NavDirections = ActionMovieToTvShow(id, poster, banner)

    /**
     * The movieName default declared here is the one that takes effect, because this factory
     * always passes a value to the constructor and never uses the data class default.
     */
    @CheckResult
    public fun actionMovieToComments(
      mediaId: String,
      type: String,
      movieName: String = "CineMatecaTv",
    ): NavDirections = ActionMovieToComments(mediaId, type, movieName)

    /**
     * This delegates to the graph-level directions, so its action id and arguments are defined
     * there rather than in this class.
     */
    @CheckResult
    public fun actionGlobalProviders(): NavDirections =
        NavMainGraphMobileDirections.actionGlobalProviders()
  }
}
