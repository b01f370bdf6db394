/*
 * Both functions return the same result whatever theme name they receive. palette parses its four
 * ARGB strings into colour ints on each call.
 */
package com.privobex.tv.utils

import android.graphics.Color
import com.privobex.tv.R

/**
 * Maps the selected theme to its style and to the colours the main screen paints by hand.
 */
object ThemeManager {

    /**
     * UserPreferences uses this as the fallback when no theme has been saved.
     */
    const val DEFAULT_THEME = "dark"

    data class Palette(
        val mobileNavActive: Int,
        val mobileNavInactive: Int,
        val mobileNavBackground: Int,
        val systemBar: Int
    )

    fun mobileThemeRes(theme: String): Int = R.style.Theme_CineMateca

    fun palette(theme: String): Palette = Palette(
        mobileNavActive = Color.parseColor("#FFC62828"),
        mobileNavInactive = Color.parseColor("#FF9E9E9E"),
        mobileNavBackground = Color.parseColor("#FF1E1E1E"),
        systemBar = Color.parseColor("#FF121212")
    )
}
