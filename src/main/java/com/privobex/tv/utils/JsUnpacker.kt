/*
 * unpack finds the packer's argument list with one regex and checks it. It then replaces each word
 * of the payload that decode reads as an index into the word list.
 */
package com.privobex.tv.utils

/**
 * Unpacks JavaScript compressed with Dean Edwards' packer, the
 * eval(function(p,a,c,k,e,d){...}('payload',radix,count,'words'.split('|'))) form that video hosts
 * use to wrap their player setup. The input may be the packed expression or a whole script around
 * it; unpack returns null when there is none.
 */
class JsUnpacker(private val packedJs: String) {

    /**
     * The groups are the quoted payload, the radix (digits or []), the word count and the quoted
     * word list; DOT_MATCHES_ALL lets the payload span lines.
     */
    private val packed = Regex(
        """\}\s*\(\s*'(.*?)'\s*,\s*(\d+|\[\])\s*,\s*(\d+)\s*,\s*'(.*?)'\.split\('\|'\)""",
        RegexOption.DOT_MATCHES_ALL
    )

    fun unpack(): String? {
        if (!packedJs.contains("eval(function(p,a,c,k,e,")) return null
        val match = packed.find(packedJs) ?: return null
        val payload = match.groupValues[1].replace("\\'", "'")
        // A radix of [] is not a number, so it becomes 62.
        val radix = match.groupValues[2].toIntOrNull() ?: 62
        val count = match.groupValues[3].toInt()
        val words = match.groupValues[4].split('|')
        if (words.size != count || radix > ALPHABET.length) return null
        // With radix 62 the word "b" is index 11, so it becomes words[11]. A word that is not a
        // number in this base, that points past the list, or that names an empty entry stays as it
        // is.
        return Regex("""\b\w+\b""").replace(payload) { word ->
            val index = decode(word.value, radix)
            words.getOrNull(index ?: -1)?.takeIf { it.isNotEmpty() } ?: word.value
        }
    }

    /** The word read as a number in the packer's base, or null when it is not one. */
    private fun decode(word: String, radix: Int): Int? {
        var value = 0
        for (c in word) {
            val digit = ALPHABET.indexOf(c)
            // A character outside the first radix letters of ALPHABET ends the read; for example,
            // radix 36 reads "1a" as 1*36+10 = 46.
            if (digit !in 0 until radix) return null
            value = value * radix + digit
        }
        return value
    }

    private companion object {
        const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}
