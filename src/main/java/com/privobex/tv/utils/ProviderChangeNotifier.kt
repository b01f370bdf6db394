/*
 * Sends a signal with no value through a shared flow to every current collector.
 */
package com.privobex.tv.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Tells whoever collects [changes] that the provider, or where it reads from, has changed. */
object ProviderChangeNotifier {
    /**
     * The spare slot lets tryEmit succeed without suspending; with no collector the signal is
     * lost, since nothing is replayed.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: Flow<Unit> = _changes

    fun notifyProviderChanged() {
        _changes.tryEmit(Unit)
    }
}
