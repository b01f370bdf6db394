/*
 * Rebuilds the current provider's service and then relaunches the hosting activity from its own
 * class.
 */
package com.privobex.tv.fragments.settings

import android.content.Intent

import com.privobex.tv.providers.StreamingCommunityProvider
import com.privobex.tv.utils.UserPreferences

suspend fun SettingsMobileFragment.rebuildAndRestartSecond() {
    // The cast throws for any provider that is not a StreamingCommunityProvider.
    val currentProvider = UserPreferences.currentProvider as StreamingCommunityProvider
    currentProvider.rebuildService()
    val activity = requireActivity()
    activity.finish()
    activity.startActivity(Intent(activity, activity::class.java))
}
