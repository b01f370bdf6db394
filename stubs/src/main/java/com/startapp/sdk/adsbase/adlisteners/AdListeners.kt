// Stand-in for the StartApp SDK (not served here): the load and display listener interfaces.
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdEventListener {
    fun onReceiveAd(ad: Ad)
    fun onFailedToReceiveAd(ad: Ad?)
}

interface AdDisplayListener {
    fun adDisplayed(ad: Ad?)
    fun adNotDisplayed(ad: Ad?)
    fun adHidden(ad: Ad?)
    fun adClicked(ad: Ad?)
}
