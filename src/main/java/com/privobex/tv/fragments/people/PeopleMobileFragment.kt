/*
 * Lists a person's filmography through ShowsMobileFragment's paging and shows their name as the
 * screen title.
 */
package com.privobex.tv.fragments.people

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.privobex.tv.R
import com.privobex.tv.fragments.ShowsMobileFragment

/** A person's name over their titles, page after page. */
class PeopleMobileFragment : ShowsMobileFragment() {
    /**
     * Every page fetches the person again by the "id" argument and keeps only the filmography. A
     * missing id makes !! throw.
     */
    override suspend fun loadPage(page: Int) = provider.getPeople(requireArguments().getString("id")!!, page).filmography

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The name comes from the arguments, so the title needs no load.
        view.findViewById<TextView>(R.id.tv_shows_title).apply {
            isVisible = true
            text = requireArguments().getString("name")
        }
    }
}
