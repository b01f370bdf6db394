/*
 * Builds the navigation actions that leave the mobile genre screen. Two private data classes each
 * pair a fixed action id with an id, poster and banner. The companion's factory functions return
 * them typed only as NavDirections, so callers never depend on the concrete classes. The providers
 * action is not built here but delegated to NavMainGraphMobileDirections.
 */
package com.privobex.tv.fragments.genre

import android.os.Bundle
import androidx.navigation.NavDirections
import com.privobex.tv.NavMainGraphMobileDirections
import com.privobex.tv.R

public class GenreMobileFragmentDirections private constructor() {
  private data class ActionGenreToMovie(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_genre_to_movie

    /**
     * The Bundle is rebuilt on every read, and poster and banner are written even when null, so
     * the destination sees the key with a null value rather than no key.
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

  private data class ActionGenreToTvShow(
    public val id: String,
    public val poster: String? = null,
    public val banner: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_genre_to_tv_show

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
    /**
     * Only id is required; omitted poster and banner default to null and still reach the arguments
     * bundle as null entries.
     */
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

    public fun actionGlobalProviders(): NavDirections = NavMainGraphMobileDirections.actionGlobalProviders()
  }
}
