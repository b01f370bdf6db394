package com.privobex.tv.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.privobex.tv.R

/**
 * The fragment the activity's navigation host shows now, or null without a host.
 */
fun FragmentActivity.getCurrentFragment(): Fragment? =
    (supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as? NavHostFragment)
        ?.childFragmentManager?.primaryNavigationFragment
