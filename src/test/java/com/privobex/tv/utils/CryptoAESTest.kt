/*
 * Checks that CryptoAES.decrypt accepts Base64 that holds a 16-byte IV followed by AES-CBC
 * ciphertext, and that it returns an empty string rather than throwing on a wrong key or on input
 * too short for an IV.
 */
package com.privobex.tv.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoAESTest {
    /**
     * 32 ASCII characters, so toByteArray gives a 32-byte AES-256 key.
     */
    private val key = "0123456789abcdef0123456789abcdef"

    private fun encrypt(plain: String, iv: ByteArray): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv))
        // The IV goes in front of the ciphertext before encoding, which is the layout decrypt must
        // split apart.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.DEFAULT)
    }

    @Test
    fun decryptsIvPrefixedCiphertext() {
        val iv = ByteArray(16) { it.toByte() }
        assertEquals("https://video.example/stream.m3u8", CryptoAES.decrypt(encrypt("https://video.example/stream.m3u8", iv), key))
    }

    @Test
    fun wrongKeyOrShortInputGivesEmptyString() {
        val data = encrypt("secret", ByteArray(16))
        assertEquals("", CryptoAES.decrypt(data, "fedcba9876543210fedcba9876543210"))
        assertEquals("", CryptoAES.decrypt(Base64.encodeToString(ByteArray(8), Base64.DEFAULT), key))
    }
}
