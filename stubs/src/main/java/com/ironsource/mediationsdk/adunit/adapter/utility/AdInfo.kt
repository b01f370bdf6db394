// Stand-in for the IronSource/LevelPlay SDK (not served here): what the stand-in reports about a served ad.
package com.ironsource.mediationsdk.adunit.adapter.utility

/**
 * Carries only the ad network name; the real AdInfo carries more about the served ad, such as its
 * ad unit and revenue.
 */
class AdInfo(val adNetwork: String)
