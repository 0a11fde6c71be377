/*
 * Decrypts, and can also encrypt, Base64 text with AES in CBC mode and PKCS5 padding. aesDecrypt
 * is the one-call entry point: it decodes the Base64 and decrypts, using the class's own password
 * field as both key and IV.
 */
package com.quatator.route.util

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds no state besides the key string, so a fresh instance per call, as aesDecrypt makes,
 * behaves the same as a shared one.
 */
class AesUtils {

    /**
     * This is the key for decrypt and aesDecrypt; encrypt ignores it and takes its key as an
     * argument.
     */
    val password = "YOUR_AES_KEY_16B"

    /**
     * Key bytes come from the password as ISO-8859-1, so it must be 16, 24 or 32 characters.
     * Output uses Base64.DEFAULT, which adds line breaks.
     */
    fun encrypt(plainText: String, password: String, byteIV: ByteArray): String {
        // 将[AES]字符串转换成javax.crypto.Cipher
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        // 实例化SecretKeySpec类
        val key = SecretKeySpec(password.toByteArray(Charset.forName("ISO8859-1")), "AES")

        // 实例化IvParameterSpec类
        val iv = IvParameterSpec(byteIV)

        // 初始化javax.crypto.Cipher
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)

        // 加密字符串（用来对字符串进行加密），并返回加密结果
        return Base64.encodeToString(
            cipher.doFinal(plainText.toByteArray(Charset.forName("ISO8859-1"))),
            Base64.DEFAULT
        )
    }

    /**
     * The key always comes from the password field. Input length must be a multiple of 16 with
     * valid padding, or doFinal throws. The result is decoded as UTF-8.
     */
    fun decrypt(bytes: ByteArray, byteIV: ByteArray): String {
        // 将[AES]字符串转换成javax.crypto.Cipher
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        // 实例化SecretKeySpec类
        val key = SecretKeySpec(password.toByteArray(Charset.forName("ISO8859-1")), "AES")

        // 实例化IvParameterSpec类
        val iv = IvParameterSpec(byteIV)

        // 初始化javax.crypto.Cipher
        cipher.init(Cipher.DECRYPT_MODE, key, iv)

        // 将加密的字串进行解密，并返回原文
        return String(cipher.doFinal(bytes))
    }

    /**
     * The IV string's UTF-8 bytes must total exactly 16.
     */
    fun decryptBase64(string:String, iv:String):String{
        // Decoding with Base64.DEFAULT accepts the line breaks that encrypt's Base64.DEFAULT
        // output contains.
        val bytes = Base64.decode(string, Base64.DEFAULT)
        // The IV is taken as UTF-8 bytes while the key is taken as ISO-8859-1. For ASCII text both
        // encodings give the same bytes, so one ASCII string can serve as both key and IV.
        return decrypt(bytes, iv.toByteArray(Charsets.UTF_8))
    }

}

/**
 * Decrypts a Base64 AES/CBC payload from the server (e.g. wifi_host_game_config) with [AesUtils]'s
 * key, which also serves as the IV.
 */
fun aesDecrypt(str: String): String = AesUtils().run { decryptBase64(str, password) }
