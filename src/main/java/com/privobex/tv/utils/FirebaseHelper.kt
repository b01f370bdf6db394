/*
 * Reads the review-mode flag from the Realtime Database, copies it into UserPreferences and passes
 * it on. Start returns the listener that stop needs.
 */
package com.privobex.tv.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Remote switches kept in the Realtime Database.
 */
object FirebaseHelper {

    private const val REVIEW_MODE_PATH = "config/review_mode"

    /**
     * Follows the review-mode switch. The value is stored in UserPreferences.reviewMode before the
     * listener runs, so the listener can read it from there. It follows until the returned listener
     * is handed to stopReviewModeListener.
     */
    fun startReviewModeListener(listener: (Boolean) -> Unit): ValueEventListener =
        Firebase.database.getReference(REVIEW_MODE_PATH).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing value counts as false, so review mode stays off until the flag is set.
                val active = snapshot.getValue(Boolean::class.java) ?: false
                UserPreferences.reviewMode = active
                listener(active)
            }

            // On cancellation the error is only logged; the listener is not called, and the stored
            // value stays as last set.
            override fun onCancelled(error: DatabaseError) {
                android.util.Log.e("FirebaseHelper", "Review mode listener cancelled: ${error.message}")
            }
        })

    /**
     * Must get the same listener object that start returned; removal works on the same path.
     */
    fun stopReviewModeListener(listener: ValueEventListener) =
        Firebase.database.getReference(REVIEW_MODE_PATH).removeEventListener(listener)
}
