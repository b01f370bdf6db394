package com.privobex.tv.fragments.player

import androidx.fragment.app.Fragment

/**
 * The player destination. The main screen tells it when the user leaves the app.
 */
class PlayerMobileFragment : Fragment() {

    fun onUserLeaveHint() {
    }
}
