/*
 * Holds the arguments for a movie or TV show screen: a required id and an optional poster and
 * banner, under the same keys that ActionMovieToMovie and ActionMovieToTvShow write. The to
 * methods and the from methods convert between this class and either a Bundle or a
 * SavedStateHandle, and the two directions are inverses. Reading fails fast on a bad id, while a
 * missing poster or banner simply becomes null.
 */
package com.privobex.tv.fragments.movie

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class MovieTvFragmentArgs(
  public val id: String,
  public val poster: String? = null,
  public val banner: String? = null,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("id", this.id)
    result.putString("poster", this.poster)
    result.putString("banner", this.banner)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // SavedStateHandle also stores null values, so contains("poster") is true here even when
    // poster is null. fromSavedStateHandle then reads that back as null, the same result as an
    // absent key.
    result["id"] = this.id
    result["poster"] = this.poster
    result["banner"] = this.banner
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): MovieTvFragmentArgs {
      // The class loader is set before anything is read, so that any Parcelable contents of the
      // bundle can be unmarshalled with this app's classes.
      bundle.setClassLoader(MovieTvFragmentArgs::class.java.classLoader)
      val __id : String?
      if (bundle.containsKey("id")) {
        __id = bundle.getString("id")
        // A key that is present but holds null, such as an image-style putString("id", null), is
        // rejected here. An absent id key is rejected separately at the else branch.
        if (__id == null) {
          throw IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
      }
      val __poster : String?
      if (bundle.containsKey("poster")) {
        // A poster stored as null and a missing poster both produce null, so the caller cannot
        // tell the two cases apart.
        __poster = bundle.getString("poster")
      } else {
        __poster = null
      }
      val __banner : String?
      if (bundle.containsKey("banner")) {
        __banner = bundle.getString("banner")
      } else {
        __banner = null
      }
      return MovieTvFragmentArgs(__id, __poster, __banner)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): MovieTvFragmentArgs {
      val __id : String?
      if (savedStateHandle.contains("id")) {
        __id = savedStateHandle["id"]
        if (__id == null) {
          throw IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
      }
      val __poster : String?
      if (savedStateHandle.contains("poster")) {
        __poster = savedStateHandle["poster"]
      } else {
        __poster = null
      }
      val __banner : String?
      if (savedStateHandle.contains("banner")) {
        __banner = savedStateHandle["banner"]
      } else {
        __banner = null
      }
      return MovieTvFragmentArgs(__id, __poster, __banner)
    }
  }
}
