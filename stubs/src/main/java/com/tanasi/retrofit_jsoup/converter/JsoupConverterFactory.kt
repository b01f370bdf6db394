// Replacement for the retrofit-jsoup converter (not served on Maven Central): turns a response body
// into a jsoup Document; for any other type it answers null so that a later converter handles it.
package com.tanasi.retrofit_jsoup.converter

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Converter
import retrofit2.Retrofit

class JsoupConverterFactory private constructor() : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        if (type != Document::class.java) return null
        return Converter<ResponseBody, Document> { body ->
            body.use { Jsoup.parse(it.byteStream(), it.contentType()?.charset()?.name(), "") }
        }
    }

    companion object {
        @JvmStatic
        fun create(): JsoupConverterFactory = JsoupConverterFactory()
    }
}
