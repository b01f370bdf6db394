/*
 * Fills the update dialog from the update info and lets its caller attach the update action and
 * show progress while it runs.
 */
package com.privobex.tv.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privobex.tv.databinding.DialogUpdateAppMobileBinding
import com.privobex.tv.utils.InAppUpdater
import com.privobex.tv.utils.UserPreferences

/**
 * The phone's update offer: current and new version, release notes, update and later buttons.
 * A forced update cannot be dismissed.
 */
class UpdateAppMobileDialog(
    context: Context,
    updateInfo: InAppUpdater.AdminUpdateInfo
) : Dialog(context) {

    private val binding = DialogUpdateAppMobileBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(binding.root)
        // Read from the installed package, so it is the running build's version name.
        binding.tvUpdateCurrentVersion.text = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        binding.tvUpdateNewVersion.text = updateInfo.tagName
        binding.tvUpdateReleaseNotes.text = updateInfo.body
        binding.btnUpdateCancel.visibility = if (updateInfo.forceUpdate) View.GONE else View.VISIBLE
        // A forced update hides the later button and also blocks back presses and outside taps.
        setCancelable(!updateInfo.forceUpdate)
        binding.btnUpdateCancel.setOnClickListener {
            UserPreferences.setUpdateSkipped(true)
            // Hidden, not dismissed, after the skip is recorded, so the dialog object stays
            // usable.
            hide()
        }
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The progress bar's visibility is the only loading state kept.
     */
    fun isLoading(): Boolean = binding.pbUpdateIsLoading.visibility == View.VISIBLE

    fun setLoading(value: Boolean) {
        binding.pbUpdateIsLoading.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setOnUpdateClickListener(listener: (View) -> Unit) {
        binding.btnUpdate.setOnClickListener(listener)
    }
}
