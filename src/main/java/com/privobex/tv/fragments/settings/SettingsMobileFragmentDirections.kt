/*
 * Holds navigation directions out of the mobile settings screen: a local action to the about
 * screen and the global providers action, taken from the main graph's directions.
 */
package com.privobex.tv.fragments.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.privobex.tv.NavMainGraphMobileDirections
import com.privobex.tv.R

/**
 * The private constructor leaves the companion functions as the only entry points.
 */
class SettingsMobileFragmentDirections private constructor() {
  companion object {
    public fun actionSettingsToSettingsAbout(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_settings_about)

    public fun actionGlobalProviders(): NavDirections = NavMainGraphMobileDirections.actionGlobalProviders()
  }
}
