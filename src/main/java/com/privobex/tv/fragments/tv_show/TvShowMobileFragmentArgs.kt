/*
 * Carries the navigation arguments for a TV show screen: a required id plus optional poster and
 * banner strings. The two writers store them under the keys "id", "poster" and "banner" in a
 * Bundle or a SavedStateHandle, and the two companion factories read those same keys back, so the
 * keys must match across all four methods. Reading fails with IllegalArgumentException when id is
 * missing or null.
 */
package com.privobex.tv.fragments.tv_show

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class TvShowMobileFragmentArgs(
    val id: String,
    val poster: String? = null,
    val banner: String? = null
) : NavArgs {
    /**
     * Null poster or banner values are still written, so a round trip of
     * TvShowMobileFragmentArgs("42") yields id "42" with both optionals null.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("id", this.id)
        result.putString("poster", this.poster)
        result.putString("banner", this.banner)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("id", this.id)
        result.set("poster", this.poster)
        result.set("banner", this.banner)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TvShowMobileFragmentArgs {
            bundle.classLoader = TvShowMobileFragmentArgs::class.java.classLoader
            // A missing id and a stored null id are checked separately, so each gets its own error
            // message.
            if (!bundle.containsKey("id")) {
                throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
            }
            val id = bundle.getString("id")
                ?: throw IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.")
            // A missing optional key gives null, the same as its default.
            val poster = if (bundle.containsKey("poster")) bundle.getString("poster") else null
            val banner = if (bundle.containsKey("banner")) bundle.getString("banner") else null
            return TvShowMobileFragmentArgs(id, poster, banner)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TvShowMobileFragmentArgs {
            val id: String
            if (savedStateHandle.contains("id")) {
                id = savedStateHandle.get<String>("id")
                    ?: throw IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value")
            } else {
                throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
            }
            return TvShowMobileFragmentArgs(
                id,
                if (savedStateHandle.contains("poster")) savedStateHandle.get<String>("poster") else null,
                if (savedStateHandle.contains("banner")) savedStateHandle.get<String>("banner") else null
            )
        }
    }
}
