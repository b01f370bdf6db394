/*
 * Runs the update steps as coroutines in the view model's scope and reports each one as a State on
 * a single shared flow: a check, then on request a download, then an install. Every step's
 * exception becomes FailedUpdate. The steps never call each other; the screen chains them.
 */
package com.privobex.tv.activities.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privobex.tv.utils.InAppUpdater
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The main screen's update flow: check for an update, download it, install it.
 */
class MainViewModel : ViewModel() {

    /**
     * A successful install emits nothing after InstallingUpdate, and a check that finds no update
     * emits nothing after CheckingUpdate.
     */
    sealed class State {
        object CheckingUpdate : State()
        data class SuccessCheckingUpdate(val updateInfo: InAppUpdater.AdminUpdateInfo) : State()
        object DownloadingUpdate : State()
        data class SuccessDownloadingUpdate(val apk: File) : State()
        object InstallingUpdate : State()
        data class FailedUpdate(val error: Exception) : State()
    }

    // No replay: a recreated activity must not receive a download or install state for a dialog
    // it never built.
    private val _state = MutableSharedFlow<State>(extraBufferCapacity = 8)
    /**
     * Read-only view; while no one collects, emitted values are dropped.
     */
    val state: SharedFlow<State> = _state

    fun checkUpdate(context: Context) = viewModelScope.launch {
        _state.emit(State.CheckingUpdate)
        try {
            InAppUpdater.getAdminUpdate(context)?.let { _state.emit(State.SuccessCheckingUpdate(it)) }
        } catch (e: Exception) {
            _state.emit(State.FailedUpdate(e))
        }
    }

    fun downloadUpdate(context: Context, updateInfo: InAppUpdater.AdminUpdateInfo) = viewModelScope.launch {
        _state.emit(State.DownloadingUpdate)
        try {
            _state.emit(State.SuccessDownloadingUpdate(InAppUpdater.downloadApk(context, updateInfo)))
        } catch (e: Exception) {
            _state.emit(State.FailedUpdate(e))
        }
    }

    fun installUpdate(context: Context, apk: File) = viewModelScope.launch {
        _state.emit(State.InstallingUpdate)
        try {
            // Uri.fromFile gives a file Uri for the downloaded APK.
            InAppUpdater.installApk(context, Uri.fromFile(apk))
        } catch (e: Exception) {
            _state.emit(State.FailedUpdate(e))
        }
    }
}
