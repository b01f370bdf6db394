/*
 * Returns only page 3 of the daily trending list, in the provider's language.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

internal suspend fun RottenTomatoesProvider.comingSoon(): List<TMDb3.MultiItem> =
    TMDb3.Trending.all(
        TMDb3.Params.TimeWindow.DAY,
        language = language,
        page = 3
    ).results
