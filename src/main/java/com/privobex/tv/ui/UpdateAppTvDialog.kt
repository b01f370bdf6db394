/*
 * Presents an update prompt built from an InAppUpdater.AdminUpdateInfo, showing the installed and
 * new versions with release notes. It hides the cancel path when the update is forced. The caller
 * wires the update button through setOnUpdateClickListener and drives the progress bar with
 * setLoading, reading it back through isLoading.
 */
package com.privobex.tv.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.privobex.tv.databinding.DialogUpdateAppTvBinding
import com.privobex.tv.utils.InAppUpdater
import com.privobex.tv.utils.UserPreferences

class UpdateAppTvDialog(
    context: Context,
    private val updateInfo: InAppUpdater.AdminUpdateInfo
) : Dialog(context) {

    private val binding = DialogUpdateAppTvBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(binding.root)
        
        // Set Data
        binding.tvUpdateCurrentVersion.text = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        binding.tvUpdateNewVersion.text = updateInfo.tagName
        binding.tvUpdateReleaseNotes.text = updateInfo.body
        
        // Handle Force Update
        if (updateInfo.forceUpdate) {
            binding.btnUpdateCancel.visibility = View.GONE
            // A forced update also blocks dismissal by back press or outside touch.
            setCancelable(false)
        } else {
            binding.btnUpdateCancel.visibility = View.VISIBLE
            setCancelable(true)
        }
        
        // Set Listeners
        binding.btnUpdateCancel.setOnClickListener {
            // Cancel records the skip in UserPreferences and hides the dialog rather than
            // dismissing it.
            UserPreferences.setUpdateSkipped(true)
            hide()
        }

        // Set Focus inicial
        binding.btnUpdate.requestFocus()

        // Resize Dialog to 55% of the screen width
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.55).toInt(), 
            android.view.WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The loading state is the progress bar's own visibility, so there is no separate flag to keep
     * in step.
     */
    fun isLoading(): Boolean = binding.pbUpdateIsLoading.visibility == View.VISIBLE

    fun setLoading(value: Boolean) {
        binding.pbUpdateIsLoading.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setOnUpdateClickListener(listener: (View) -> Unit) {
        binding.btnUpdate.setOnClickListener(listener)
    }
}
