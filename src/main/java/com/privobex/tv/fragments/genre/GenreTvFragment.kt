/*
 * Repeats the paging of ShowsMobileFragment for the TV grid: page, hasMore and job work the same
 * way, and the heading comes from the name argument.
 */
package com.privobex.tv.fragments.genre

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.databinding.FragmentGenreTvBinding
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The titles of one genre of the current provider on TV, in a grid that loads the next page when
 * its last card is shown, until a page comes back empty. Its cards open titles through
 * [GenreTvFragmentDirections].
 */
class GenreTvFragment : Fragment(R.layout.fragment_genre_tv) {
    /**
     * A field, so its items survive view recreation and the itemCount check below skips reloading.
     */
    val appAdapter = AppAdapter()
    private var page = 0
    private var hasMore = true
    private var job: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentGenreTvBinding.bind(view)
        binding.tvGenreName.text = requireArguments().getString("name")
        binding.vgvGenre.setNumColumns(5)
        binding.vgvGenre.adapter = appAdapter
        appAdapter.onLastItemShown = { binding.vgvGenre.post(::loadNextPage) }
        if (appAdapter.itemCount == 0) loadNextPage()
    }

    private fun loadNextPage() {
        if (!hasMore || job?.isActive == true) return
        // Read before launching, so a missing id throws at once on the calling thread rather than
        // inside the coroutine.
        val id = requireArguments().getString("id")!!
        job = viewLifecycleOwner.lifecycleScope.launch {
            // A missing provider and a failed request both become an empty page, which ends
            // paging.
            val shows = runCatching { checkNotNull(UserPreferences.currentProvider).getGenre(id, page + 1).shows }.getOrDefault(emptyList())
            // The page is counted even when it failed.
            page++
            hasMore = shows.isNotEmpty()
            view?.findViewById<View>(R.id.is_loading)?.isVisible = false
            appAdapter.addItems(shows)
        }
    }
}
