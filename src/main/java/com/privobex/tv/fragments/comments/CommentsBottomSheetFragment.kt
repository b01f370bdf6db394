/*
 * Wraps RatingTvDialog as a DialogFragment, so the fragment manager can restore it and navigation
 * can open it.
 */
package com.privobex.tv.fragments.comments

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.privobex.tv.ui.RatingTvDialog

/**
 * The comments sheet of a movie or show: on phones it does what RatingTvDialog does on TV, whose
 * arguments it takes (the title's id, its type and its name).
 */
class CommentsBottomSheetFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        CommentsBottomSheetFragmentArgs.fromBundle(requireArguments()).let {
            RatingTvDialog(requireContext(), it.mediaId, it.type, it.movieName)
        }
}
