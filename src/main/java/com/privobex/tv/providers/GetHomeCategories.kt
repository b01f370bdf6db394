/*
 * Builds the home screen's category list by fetching the agenda and the channel list concurrently
 * in the given scope, each wrapped so that a failure yields an empty list. The agenda and the
 * channels become categories only when non-empty, in that order, and a support category with two
 * info items is appended last. If building the list throws, the error is logged and a list holding
 * only the support category is returned.
 */
package com.privobex.tv.providers

import android.util.Log
import com.privobex.tv.models.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getHomeCategories(scope: CoroutineScope): List<Category> {
    return try {
        val categories = mutableListOf<Category>()

        val channelsDeferred = scope.async {
            try { PelotaLibreTvHdProvider.fetchChannels() } catch (e: Exception) { emptyList() }
        }
        val agendaDeferred = scope.async {
            try { PelotaLibreTvHdProvider.fetchAgenda() } catch (e: Exception) { emptyList() }
        }

        // Both fetches are already running, so awaiting the agenda first does not delay the
        // channel fetch.
        val eventosAgenda = agendaDeferred.await()
        val canales = channelsDeferred.await()

        if (eventosAgenda.isNotEmpty()) categories.add(Category(name = "Agenda Deportiva", list = eventosAgenda))
        if (canales.isNotEmpty()) categories.add(Category(name = "Canales 24/7", list = canales))

        categories.add(Category(
            name = "Soporte y Ayuda",
            list = listOf(
                PelotaLibreTvHdProvider.getInfoItem("creador-info"),
                PelotaLibreTvHdProvider.getInfoItem("apoyo-info")
            )
        ))

        categories
    } catch (e: Exception) {
        Log.e("PelotaLibre", "Error crítico al cargar getHome: ${e.message}")
        listOf(Category(
            name = "Soporte y Ayuda",
            list = listOf(
                PelotaLibreTvHdProvider.getInfoItem("creador-info"),
                PelotaLibreTvHdProvider.getInfoItem("apoyo-info")
            )
        ))
    }
}
