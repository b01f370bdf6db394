package com.privobex.tv.providers

import com.privobex.tv.extractors.Extractor
import com.privobex.tv.models.Video

suspend fun loadVideo(server: Video.Server): Video {
    return try {
        Extractor.extract(server.src, server)
    } catch (e: Exception) {
        e.printStackTrace()
        // A source containing .m3u8 is typed as HLS.
        Video(server.src, type = if (server.src.contains(".m3u8")) "application/x-mpegURL" else null)
    }
}
