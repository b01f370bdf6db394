/*
 * Sets up preferences and the database, shows the TV navigation host, and sends a fresh start that
 * already has a provider straight to home. It then asks MainViewModel to check for an update and,
 * while started, turns each emitted state into a dialog or toast change. A found update opens
 * UpdateAppTvDialog, whose button starts the download; a finished download is handed back for
 * install; failures become toasts. The remote's menu key jumps to settings.
 */
package com.privobex.tv.activities.main

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.privobex.tv.R
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.ui.UpdateAppTvDialog
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.launch

/**
 * The Android TV main screen, to which leanback devices are handed: the TV navigation graph, from
 * the providers list (or home, once a provider is chosen), the settings on the remote's menu key,
 * and the update offer.
 */
class MainTvActivity : FragmentActivity() {

    private val viewModel by viewModels<MainViewModel>()
    lateinit var updateAppDialog: UpdateAppTvDialog
    /**
     * Looked up on every use, so it needs the content view set first: before setContentView the
     * fragment is missing and the cast throws.
     */
    private val navController get() = (supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        UserPreferences.setup(this)
        super.onCreate(savedInstanceState)
        AppDatabase.setup(this)
        setContentView(R.layout.activity_main_tv)
        // Only on a fresh start: after recreation the restored back stack already holds home, and
        // navigating again would stack a second copy.
        if (savedInstanceState == null && UserPreferences.currentProvider != null) {
            navController.navigate(R.id.home)
        }

        // Runs on every onCreate, including after recreation.
        viewModel.checkUpdate(this)
        lifecycleScope.launch {
            // Collected only while started; with no replay, states emitted while the activity is
            // stopped are lost.
            viewModel.state.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { state ->
                when (state) {
                    MainViewModel.State.CheckingUpdate -> {}
                    is MainViewModel.State.SuccessCheckingUpdate -> if (!isFinishing && !isDestroyed) {
                        // The download and install branches use this field, so they rely on this
                        // state having arrived first in this activity.
                        updateAppDialog = UpdateAppTvDialog(this@MainTvActivity, state.updateInfo).apply {
                            setOnUpdateClickListener {
                                // A click while the dialog is loading starts no second download.
                                if (!isLoading()) viewModel.downloadUpdate(this@MainTvActivity, state.updateInfo)
                            }
                            show()
                        }
                    }
                    MainViewModel.State.DownloadingUpdate, MainViewModel.State.InstallingUpdate -> updateAppDialog.setLoading(true)
                    is MainViewModel.State.SuccessDownloadingUpdate -> {
                        // installUpdate only launches a coroutine, so the dialog hides right away,
                        // before the install state arrives.
                        viewModel.installUpdate(this@MainTvActivity, state.apk)
                        updateAppDialog.hide()
                    }
                    is MainViewModel.State.FailedUpdate ->
                        Toast.makeText(this@MainTvActivity, state.error.message.orEmpty(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the menu key is taken and consumed; the destination check keeps repeated presses
        // from stacking settings screens.
        if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event)
        if (navController.currentDestination?.id != R.id.settings) navController.navigate(R.id.settings)
        return true
    }
}
