/*
 * Fetches ad data from the admin API on the IO dispatcher and wraps each outcome in AdsResult, so
 * callers get Success or Error instead of exceptions. fetchAd maps the ad payload into AdInfo, and
 * fetchVastAd returns raw VAST XML text. parseVastXml pulls video fields out of such XML with
 * regular expressions and can take the string fetchVastAd returns on success. The class holds no
 * state, so the calls need no particular order.
 */
package com.privobex.tv.ads

import com.privobex.tv.api.AdminApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdsManager {
    
    suspend fun fetchAd(): AdsResult<AdInfo> = withContext(Dispatchers.IO) {
        try {
            val response = AdminApiClient.service.getAds()
            
            if (response.isSuccessful && response.body() != null) {
                val adResponse = response.body()
                // Success needs both an HTTP success and a body status of 200 with non-null data;
                // a 2xx reply carrying another status or null data becomes "No ads available".
                if (adResponse?.status == 200 && adResponse.data != null) {
                    val adData = adResponse.data
                    val adInfo = AdInfo(
                        id = adData.id,
                        title = adData.title,
                        videoUrl = adData.link,
                        duration = adData.duration,
                        skipOffset = adData.skipoffset,
                        clickThroughUrl = adData.clickThroughUrl
                    )
                    AdsResult.Success(adInfo)
                } else {
                    AdsResult.Error("No ads available")
                }
            } else {
                AdsResult.Error(response.message() ?: "Failed to fetch ads")
            }
        } catch (e: Exception) {
            // Any exception, such as a network failure, is turned into an Error, with a default
            // text when the exception has no message.
            AdsResult.Error(e.message ?: "Error fetching ads")
        }
    }
    
    suspend fun fetchVastAd(adId: Int): AdsResult<String> = withContext(Dispatchers.IO) {
        try {
            val response = AdminApiClient.service.getVastAd(adId)
            
            if (response.isSuccessful && response.body() != null) {
                // An empty body is reported as an Error rather than as Success with an empty
                // string.
                val vastXml = response.body()?.string() ?: ""
                if (vastXml.isNotEmpty()) {
                    AdsResult.Success(vastXml)
                } else {
                    AdsResult.Error("Empty VAST XML response")
                }
            } else {
                AdsResult.Error(response.message() ?: "Failed to fetch VAST ad")
            }
        } catch (e: Exception) {
            AdsResult.Error(e.message ?: "Error fetching VAST ad")
        }
    }
    
    /**
     * Parse VAST XML to extract video details
     * Simple regex-based parser
     */
    fun parseVastXml(vastXml: String): VastAdData? {
        return try {
            // The first MediaFile with type video/mp4 wins, and its text up to the next "<" is
            // taken untrimmed.
            val mediaFileRegex = """MediaFile[^>]*type="video/mp4"[^>]*>([^<]+)<""".toRegex()
            // This only matches times under a minute in the form 00:00:SS, so "00:01:10" finds
            // nothing and the duration falls back to 30; the skip offset likewise falls back to 5.
            val durationRegex = """<Duration>00:00:(\d+)<""".toRegex()
            val skipOffsetRegex = """skipoffset="00:00:(\d+)""".toRegex()
            val clickThroughRegex = """<ClickThrough>([^<]+)<""".toRegex()
            
            val videoUrl = mediaFileRegex.find(vastXml)?.groupValues?.get(1) ?: ""
            val duration = durationRegex.find(vastXml)?.groupValues?.get(1)?.toIntOrNull() ?: 30
            val skipOffset = skipOffsetRegex.find(vastXml)?.groupValues?.get(1)?.toIntOrNull() ?: 5
            val clickThroughUrl = clickThroughRegex.find(vastXml)?.groupValues?.get(1) ?: ""
            
            // Without a video URL the result is null, even if the other fields were found.
            if (videoUrl.isNotEmpty()) {
                VastAdData(
                    videoUrl = videoUrl,
                    duration = duration,
                    skipOffset = skipOffset,
                    clickThroughUrl = clickThroughUrl
                )
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
