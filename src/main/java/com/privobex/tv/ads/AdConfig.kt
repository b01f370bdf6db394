package com.privobex.tv.ads

/**
 * How ads run on this kind of device: every how many videos, whether rewarded ads come first, and
 * whether they can be skipped and start by themselves.
 */
data class AdConfig(
    val adFrequency: Int,
    val preferRewarded: Boolean,
    val allowSkip: Boolean,
    val autoPlay: Boolean
)
