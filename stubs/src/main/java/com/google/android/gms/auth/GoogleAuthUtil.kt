// Stand-in for Google Play services' token issuer (what the Drive client library's GoogleAccountCredential calls):
// a token for an account signed in with the stand-in GoogleSignIn that granted the scopes asked for; otherwise
// the consent screen's intent, as the real service answers.
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn

object GoogleAuthUtil {
    /** [scope] is "oauth2:" and the scopes, space separated. */
    @JvmStatic
    fun getToken(context: Context, accountName: String?, scope: String): String {
        val scopes = scope.removePrefix("oauth2:").trim().split(' ')
        val account = GoogleSignIn.getLastSignedInAccount(context)?.takeIf { it.email == accountName }
        if (account?.grantedScopes?.containsAll(scopes) != true) {
            throw UserRecoverableAuthException("NeedPermission", GoogleSignIn.signInIntent(scopes))
        }
        // Returns a fixed string made from the account name, where the real service returns an
        // OAuth access token from Google's servers.
        return "stand-in-token.$accountName"
    }

    /** The stand-in keeps no token cache. */
    @JvmStatic
    fun clearToken(context: Context, token: String) = Unit
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(message: String?, intent: Intent?) : UserRecoverableAuthException(message, intent)
