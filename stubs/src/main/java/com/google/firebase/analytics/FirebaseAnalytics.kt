// Stand-in for Firebase Analytics (not served on Maven Central, needs Google Play services): getInstance only; records nothing.
package com.google.firebase.analytics

import android.content.Context

/**
 * Has no methods, so nothing can be logged through it, unlike the real class, which offers
 * logEvent and more.
 */
class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
