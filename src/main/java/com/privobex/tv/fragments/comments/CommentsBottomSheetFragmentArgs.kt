/*
 * Carries the comment sheet's three navigation arguments and converts them to and from a Bundle or
 * a SavedStateHandle under the same keys: "mediaId", "type" and "movieName". Both readers in the
 * companion apply one rule. mediaId and type must be present and non-null. movieName falls back to
 * the constructor's default when absent, but a present null is still rejected. So writing with
 * toBundle and reading with fromBundle, or writing with toSavedStateHandle and reading with
 * fromSavedStateHandle, gives back an equal instance.
 */
package com.privobex.tv.fragments.comments

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class CommentsBottomSheetFragmentArgs(
  val mediaId: String,
  val type: String,
  val movieName: String = "CineMatecaTv"
) : NavArgs {
  /**
   * All three keys are always written, so a bundle built here never makes the reader fall back to
   * the movieName default.
   */
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("mediaId", this.mediaId)
    result.putString("type", this.type)
    result.putString("movieName", this.movieName)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("mediaId", this.mediaId)
    result.set("type", this.type)
    result.set("movieName", this.movieName)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CommentsBottomSheetFragmentArgs {
      bundle.setClassLoader(CommentsBottomSheetFragmentArgs::class.java.getClassLoader())
      val __mediaId : String?
      if (bundle.containsKey("mediaId")) {
        __mediaId = bundle.getString("mediaId")
        // A key that exists but holds null is reported apart from a missing key, so the two
        // failures give different messages.
        if (__mediaId == null) {
          throw IllegalArgumentException("Argument \"mediaId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"mediaId\" is missing and does not have an android:defaultValue")
      }
      val __type : String?
      if (bundle.containsKey("type")) {
        __type = bundle.getString("type")
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      val __movieName : String?
      if (bundle.containsKey("movieName")) {
        __movieName = bundle.getString("movieName")
        if (__movieName == null) {
          throw IllegalArgumentException("Argument \"movieName\" is marked as non-null but was passed a null value.")
        }
      } else {
        // Example: a bundle holding only mediaId and type yields movieName equal to the
        // constructor default, the same as omitting it in code.
        __movieName = "CineMatecaTv"
      }
      return CommentsBottomSheetFragmentArgs(__mediaId, __type, __movieName)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CommentsBottomSheetFragmentArgs {
      val __mediaId : String?
      if (savedStateHandle.contains("mediaId")) {
        __mediaId = savedStateHandle["mediaId"]
        if (__mediaId == null) {
          throw IllegalArgumentException("Argument \"mediaId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"mediaId\" is missing and does not have an android:defaultValue")
      }
      val __type : String?
      if (savedStateHandle.contains("type")) {
        __type = savedStateHandle["type"]
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      val __movieName : String?
      if (savedStateHandle.contains("movieName")) {
        __movieName = savedStateHandle["movieName"]
        if (__movieName == null) {
          throw IllegalArgumentException("Argument \"movieName\" is marked as non-null but was passed a null value")
        }
      } else {
        __movieName = "CineMatecaTv"
      }
      return CommentsBottomSheetFragmentArgs(__mediaId, __type, __movieName)
    }
  }
}
