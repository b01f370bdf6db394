/*
 * Registers the Uch extractor, all of whose behaviour comes from GenericPackedSourceExtractor,
 * configured by name, base URL and domain pattern.
 */
package com.privobex.tv.extractors

import kotlin.text.Regex

class UchExtractor : GenericPackedSourceExtractor() {
    override val name = "Uch"
    override val mainUrl = "https://uch"
    override val rotatingDomain = listOf(Regex("(^|\\.)uch(\\.|/)"))
}
