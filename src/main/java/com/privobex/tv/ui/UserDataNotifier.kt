/*
 * Broadcasts user-data change signals, collapsing bursts into one event.
 */
package com.privobex.tv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce

object UserDataNotifier {
    private val _updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Debounce de 300ms para agrupar múltiples eventos
    val updates: Flow<Unit> = _updates.debounce(300)

    fun notifyChanged() {
        // tryEmit does not suspend, so callers return at once.
        _updates.tryEmit(Unit)
    }
}
