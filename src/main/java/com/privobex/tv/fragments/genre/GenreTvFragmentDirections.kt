/*
 * Builds the navigation actions that leave the TV genre screen, in the same way as the mobile
 * version. Private data classes hold an id, poster and banner and expose them as a fresh Bundle on
 * each read, and the companion returns them as NavDirections. The only difference is the providers
 * action, which comes from NavMainGraphDirections instead of the mobile graph.
 */
package com.privobex.tv.fragments.genre

import android.os.Bundle
import androidx.navigation.NavDirections
import com.privobex.tv.NavMainGraphDirections
import com.privobex.tv.R

public class GenreTvFragmentDirections private constructor() {
  /**
   * Being a data class, two actions built with equal id, poster and banner compare equal and share
   * a hash code.
   */
  private data class ActionGenreToMovie(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_genre_to_movie

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
      }
  }

  private data class ActionGenreToTvShow(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_genre_to_tv_show

    /**
     * Null poster or banner values are stored explicitly under their keys rather than left out.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
      }
  }

  public companion object {
    public fun actionGenreToMovie(
      id: String,
      poster: String? = null,
      banner: String? = null,
    ): NavDirections = ActionGenreToMovie(id, poster, banner)

    public fun actionGenreToTvShow(
      id: String,
      poster: String? = null,
      banner: String? = null,
    ): NavDirections = ActionGenreToTvShow(id, poster, banner)

    public fun actionGlobalProviders(): NavDirections = NavMainGraphDirections.actionGlobalProviders()
  }
}
