// Stand-in for Google Play services' API types that the sign-in code names (see GoogleSignIn's stand-in).
package com.google.android.gms.common.api

/**
 * Built from a bare status code, where the real ApiException is built from a Status.
 */
class ApiException(val statusCode: Int) : Exception("$statusCode")

class Scope(val scopeUri: String)
