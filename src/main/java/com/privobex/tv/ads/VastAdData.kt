/*
 * Groups one ad's video URL, two timing values and click-through URL into an immutable value.
 */
package com.privobex.tv.ads

data class VastAdData(val videoUrl: String, val duration: Int, val skipOffset: Int, val clickThroughUrl: String)
