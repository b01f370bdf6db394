/*
 * Logs out through AuthManager, then starts LoginActivity with CLEAR_TASK so the existing task is
 * wiped and Back cannot return here.
 */
package com.privobex.tv.fragments.settings

import android.content.Intent

import com.privobex.tv.auth.AuthManager
import com.privobex.tv.ui.auth.LoginActivity

suspend fun SettingsMobileFragment.runLogout() {
    AuthManager(requireContext()).logout()
    val intent = Intent(requireContext(), LoginActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(intent)
    requireActivity().finish()
}
