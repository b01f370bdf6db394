package com.privobex.tv.activities.main

import androidx.fragment.app.FragmentActivity

/**
 * The Android TV main screen, to which leanback devices are handed.
 */
class MainTvActivity : FragmentActivity()
