/*
 * The shared extract for subclasses that only supply name and mainUrl. It makes one blocking
 * OkHttp request on the IO dispatcher, then scans each script of the page in order.
 */
package com.privobex.tv.extractors

import com.privobex.tv.models.Video
import com.privobex.tv.utils.JsUnpacker
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * For hosts whose player page hides the stream in a packed script: fetch the page, unpack the
 * script and return the HLS (preferred) or MP4 address in it. Throws when the page has none.
 */
abstract class GenericPackedSourceExtractor : Extractor() {

    override suspend fun extract(link: String): Video {
        val html = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            client.newCall(Request.Builder().url(link).header("Referer", link).build()).execute().use { it.body?.string().orEmpty() }
        }
        // Scripts are tried in page order, so an MP4 in an earlier script wins over an HLS address
        // in a later one.
        for (script in Jsoup.parse(html).select("script")) {
            val unpacked = JsUnpacker(script.html()).unpack() ?: continue
            // Each address runs up to the next quote character.
            Regex("""https?://[^"']+\.m3u8[^"']*""").find(unpacked)?.let {
                return Video(it.value, headers = mapOf("Referer" to link), type = "application/x-mpegURL")
            }
            Regex("""https?://[^"']+\.mp4[^"']*""").find(unpacked)?.let {
                return Video(it.value, headers = mapOf("Referer" to link))
            }
        }
        throw Exception("$name: no packed source in $link")
    }

    private companion object {
        /**
         * One client is shared by every subclass.
         */
        val client = OkHttpClient()
    }
}
