// Stand-in for Google Sign-In (Google Play services, a sign-in service not rebuilt here): the members our code
// calls. The device's sign-in is kept in the app's own preferences: the account picked and the scopes granted
// to the app. No account screen is shown: whoever answers the sign-in intent (a test) plays the user with answer.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    private const val EXTRA_EMAIL = "email"
    private const val EXTRA_SCOPES = "scopes"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    internal fun signInIntent(scopes: Collection<String>): Intent =
        Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes))

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context.applicationContext, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = prefs(context).let { p ->
        p.getString(EXTRA_EMAIL, null)?.let { GoogleSignInAccount(it, p.getStringSet(EXTRA_SCOPES, emptySet())!!) }
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && scopes.all { it.scopeUri in account.grantedScopes }

    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, account: GoogleSignInAccount?, vararg scopes: Scope) =
        activity.startActivityForResult(signInIntent(scopes.map { it.scopeUri }), requestCode)

    /** The account the sign-in screen answered with; cancelled (status 12501) when it answered nothing. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Any answer without an email gives status 12501 here, whatever went wrong; the real call
        // can fail with other status codes too.
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return Task(null, ApiException(12501))
        return Task(GoogleSignInAccount(email, data.getStringArrayListExtra(EXTRA_SCOPES).orEmpty().toSet()), null)
    }

    /** The user picks [email] on the screen that [request] opened and grants what it asks: signs in, and returns the answer. */
    fun answer(context: Context, request: Intent, email: String): Intent {
        val scopes = request.getStringArrayListExtra(EXTRA_SCOPES).orEmpty()
        prefs(context).edit().putString(EXTRA_EMAIL, email).putStringSet(EXTRA_SCOPES, scopes.toSet()).commit()
        return Intent().putExtra(EXTRA_EMAIL, email).putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes))
    }

    internal fun signOut(context: Context) = prefs(context).edit().clear().commit()
}

/**
 * Holds only an email and scope strings; the real account also has an id, display name, photo and
 * ID token, and reports its granted scopes as Scope objects.
 */
class GoogleSignInAccount internal constructor(val email: String?, internal val grantedScopes: Set<String>) {
    val account: Account? get() = email?.let { Account(it, "com.google") }
}

class GoogleSignInOptions private constructor(internal val scopes: List<String>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()

        fun requestEmail() = apply { scopes += "email" }

        fun requestScopes(scope: Scope, vararg scopes: Scope) = apply { this.scopes += (listOf(scope) + scopes).map { it.scopeUri } }

        /** The stand-in issues no ID tokens: the client id is not used. */
        fun requestIdToken(serverClientId: String) = this

        fun build() = GoogleSignInOptions(scopes.distinct())
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(listOf("openid", "profile"))
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent get() = GoogleSignIn.signInIntent(options.scopes)

    /**
     * Clears the stored sign-in at once and returns a Task that is already complete, where the
     * real client signs out in the background.
     */
    fun signOut(): Task<Void?> = GoogleSignIn.signOut(context).let { Task(null, null) }
}
