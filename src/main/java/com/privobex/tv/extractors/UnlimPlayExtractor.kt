/*
 * Turns a page link into a playable Video by fetching the page as a Jsoup document and trying
 * sources in a fixed order. Each iframe is first handed to another extractor. Then packed eval
 * scripts are unpacked and searched for stream URLs, then source or video tag attributes are
 * checked, then plain script text is searched. The first step that yields a URL returns it, and
 * the page link itself is the last resort. resolveUrl makes relative iframe and media paths
 * absolute against the page link.
 */
package com.privobex.tv.extractors

import com.privobex.tv.models.Video
import com.privobex.tv.utils.JsUnpacker
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import java.net.URI
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.jsoup.nodes.Document
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

class UnlimPlayExtractor : Extractor() {
    override val name = "UnlimPlay"
    override val mainUrl = "https://unlimplay.com"

    private interface Service {
        @GET
        suspend fun get(@Url url: String): Document

        companion object {
            fun build(baseUrl: String): Service {
                val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(JsoupConverterFactory.create())
                    .build()
                return retrofit.create(Service::class.java)
            }
        }
    }

    override suspend fun extract(link: String): Video {
        // Retrofit lets an absolute @Url replace the base URL, so the link may point at any host.
        val service = Service.build(mainUrl)
        val doc = service.get(link)
        
        // 1. Try each iframe src with a matching extractor
        for (iframe in doc.select("iframe")) {
            val iframeSrc = iframe.attr("src")
            if (iframeSrc.isNotEmpty()) {
                val fullIframeUrl = resolveUrl(link, iframeSrc)
                // Failures are swallowed so the next iframe, and then the later steps, still get a
                // chance.
                try {
                    return Extractor.extract(fullIframeUrl)
                } catch (e: Exception) {}
            }
        }
        
        // 2. Try to find and unpack JS (Packed code)
        // Regex to capture the entire packer structure including the split part
        val jsRegex = Regex("""eval\(function\(p,a,c,k,e,[rd]\).*?\}\s*\('.*?'\s*,\s*.*?\s*,\s*\d+,\s*'.*?'\.split\('\|'\)\)""", RegexOption.DOT_MATCHES_ALL)
        for (script in doc.select("script")) {
            val scriptContent = script.html()
            // Only the first packed block per script is taken, and DOT_MATCHES_ALL lets its
            // payload span lines.
            val match = jsRegex.find(scriptContent)
            if (match != null) {
                val packedCode = match.value
                val unpacked = JsUnpacker(packedCode).unpack()
                if (unpacked != null) {
                    // HLS is tried before MP4, so a playlist wins when both appear. The URL stops
                    // at the first quote, which is its closing string delimiter.
                    val m3u8 = Regex("""https?://[^"']+\.m3u8[^"']*""").find(unpacked)
                    if (m3u8 != null) {
                        return Video(
                            m3u8.value,
                            type = "application/x-mpegURL"
                        )
                    }
                    
                    val mp4 = Regex("""https?://[^"']+\.mp4[^"']*""").find(unpacked)
                    if (mp4 != null) {
                        return Video(mp4.value)
                    }
                }
            }
        }

        // 3. Try to find direct video source
        var videoSrc = doc.select("source").attr("src")
        // attr reads the first matching element that has src, or gives an empty string if none has
        // it.
        if (videoSrc.isEmpty()) {
            videoSrc = doc.select("video").attr("src")
        }
        
        if (videoSrc.isNotEmpty()) {
             val fullSrc = resolveUrl(link, videoSrc)
             return Video(
                 fullSrc,
                 type = if (fullSrc.contains(".m3u8")) "application/x-mpegURL" else null
             )
        }
        
        // 4. Fallback: Try searching for mp4/m3u8 in the plain script contents
        for (script in doc.select("script")) {
            // Uses the same patterns as step 2, but on unpacked script text.
            val scriptContent = script.html()
            val m3u8 = Regex("""https?://[^"']+\.m3u8[^"']*""").find(scriptContent)
            if (m3u8 != null) {
                 return Video(
                     m3u8.value,
                     type = "application/x-mpegURL"
                 )
            }
            
            val mp4 = Regex("""https?://[^"']+\.mp4[^"']*""").find(scriptContent)
            if (mp4 != null) {
                 return Video(mp4.value)
            }
        }

        // If nothing matched, the link itself is returned, and it is typed as HLS when it already
        // contains .m3u8.
        return Video(
            link,
            type = if (link.contains(".m3u8")) "application/x-mpegURL" else null
        )
    }
    
    private fun resolveUrl(base: String, relative: String): String {
        return try {
            if (relative.startsWith("http")) relative else URI(base).resolve(relative).toString()
        } catch (e: Exception) {
            relative
        }
    }
}
