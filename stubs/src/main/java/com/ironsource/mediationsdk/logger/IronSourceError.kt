// Stand-in for the IronSource/LevelPlay SDK (not served here): error value and log listener type.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String)

/** What IronSource.setLogListener takes; the stand-in never logs through it. */
fun interface LogListener {
    fun onLog(tag: String, message: String, logLevel: Int)
}
