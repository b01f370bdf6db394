/*
 * Subclasses supply loadPage and, optionally, the RecyclerView, while this class owns the paging
 * state. page is the last page requested, hasMore stops paging after an empty page, and job keeps
 * at most one load running. The adapter is a fragment field, so it keeps its items when the view
 * is recreated.
 */
package com.privobex.tv.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A grid of the current provider's titles that loads the next page when its last card is shown,
 * until a page comes back empty. The movies, TV shows, search, genre and people screens fill it.
 */
abstract class ShowsMobileFragment(@LayoutRes layout: Int = R.layout.fragment_shows_mobile) : Fragment(layout) {
    /**
     * This throws IllegalStateException when no provider is selected. Inside loadPage, runCatching
     * turns that into an empty page.
     */
    protected val provider: Provider get() = checkNotNull(UserPreferences.currentProvider)
    val appAdapter = AppAdapter()
    private var page = 0
    private var hasMore = true
    private var job: Job? = null

    /** One page of the screen's titles. */
    protected abstract suspend fun loadPage(page: Int): List<AppAdapter.Item>

    protected open fun listView(view: View): RecyclerView = view.findViewById(R.id.rv_shows)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = listView(view).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = appAdapter
        }
        // After the layout that showed the last card, since a page may come back at once.
        appAdapter.onLastItemShown = { list.post(::loadNextPage) }
        // Only the first view loads; a recreated view reuses the adapter's items.
        if (appAdapter.itemCount == 0) loadNextPage()
    }

    /** Empties the list and loads it again from the first page. */
    protected fun reload() {
        // A cancelled job is no longer active, so the loadNextPage below is not blocked by it.
        job?.cancel()
        page = 0
        hasMore = true
        appAdapter.submitList(emptyList())
        loadNextPage()
    }

    private fun loadNextPage() {
        if (!hasMore || job?.isActive == true) return
        job = viewLifecycleOwner.lifecycleScope.launch {
            // Any failure counts as an empty page. For example, with page 3 loaded, a failed
            // request for page 4 still sets page to 4, and hasMore becomes false, so paging stops
            // until reload.
            val items = runCatching { loadPage(page + 1) }.getOrDefault(emptyList())
            page++
            hasMore = items.isNotEmpty()
            view?.findViewById<View>(R.id.is_loading)?.isVisible = false
            appAdapter.addItems(items)
        }
    }
}
