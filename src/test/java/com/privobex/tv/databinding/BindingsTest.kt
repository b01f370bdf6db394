/*
 * Inflates each generated view binding against its layout with the application's theme applied. A
 * binding that cannot find a required view throws during `inflate`, so the test fails on the first
 * layout missing an id.
 */
package com.privobex.tv.databinding

import android.view.LayoutInflater
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every binding finds each view it requires in its layout (a missing id throws). */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test
    fun everyLayoutHasTheViewsItsBindingRequires() {
        val context = RuntimeEnvironment.getApplication()
        // Applying the app theme first lets theme attributes referenced by the layouts resolve
        // during inflation.
        context.setTheme(com.privobex.tv.R.style.Theme_CineMateca)
        val inflater = LayoutInflater.from(context)
        DialogRatingTvBinding.inflate(inflater)
        DialogShowOptionsMobileBinding.inflate(inflater)
        DialogShowOptionsTvBinding.inflate(inflater)
        DialogUpdateAppMobileBinding.inflate(inflater)
        DialogUpdateAppTvBinding.inflate(inflater)
        FragmentGenreMobileBinding.inflate(inflater)
        FragmentGenreTvBinding.inflate(inflater)
        FragmentHomeMobileBinding.inflate(inflater)
        FragmentHomeTvBinding.inflate(inflater)
        FragmentLoginBinding.inflate(inflater)
        FragmentMovieMobileBinding.inflate(inflater)
        FragmentMovieTvBinding.inflate(inflater)
    }
}
