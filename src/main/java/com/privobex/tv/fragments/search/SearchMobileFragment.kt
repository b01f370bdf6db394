/*
 * Searches through ShowsMobileFragment's paging, keeping the query in a field that every page
 * request reads.
 */
package com.privobex.tv.fragments.search

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.privobex.tv.R
import com.privobex.tv.fragments.ShowsMobileFragment

/** Searches the current provider as the query is typed; with no query it shows what the provider lists for a blank one. */
class SearchMobileFragment : ShowsMobileFragment() {
    /**
     * Starts empty, so the first pages are requested for a blank query.
     */
    private var query = ""

    override suspend fun loadPage(page: Int) = provider.search(query, page)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<EditText>(R.id.et_search).apply {
            isVisible = true
            doAfterTextChanged {
                // The query is set before reload, so the pages it requests use the new text.
                query = it.toString()
                reload()
            }
        }
    }
}
