package com.privobex.tv.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoAES {

    fun decrypt(encryptedData: String, key: String): String {
        try {
            val decodedData = Base64.decode(encryptedData, Base64.DEFAULT)

            // First 16 bytes are the raw IV, the rest is the ciphertext
            // For example, 48 decoded bytes give a 16-byte IV and 32 bytes (two blocks) of
            // ciphertext. Input shorter than 16 bytes makes copyOfRange throw.
            val iv = decodedData.copyOfRange(0, 16)
            val encryptedBytes = decodedData.copyOfRange(16, decodedData.size)

            // The UTF-8 key must be 16, 24 or 32 bytes long, or init throws.
            val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))

            return String(cipher.doFinal(encryptedBytes), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            // Every failure returns "", which callers cannot tell apart from empty plaintext.
            return ""
        }
    }
}
