/*
 * Shows the about settings from XML and writes the installed app's version name into the summary
 * of the "version" preference.
 */
package com.privobex.tv.fragments.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.privobex.tv.R

/** "About" in the settings: the app and its version. */
class SettingsAboutMobileFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_about_mobile, rootKey)
        val context = requireContext()
        // The preference must exist in the XML, or !! throws.
        findPreference<Preference>("version")!!.summary = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
}
