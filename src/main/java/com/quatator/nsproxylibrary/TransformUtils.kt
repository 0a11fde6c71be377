package com.quatator.nsproxylibrary

/**
 * 字节转换工具
 */
object TransformUtils {

    /**
     * int 转 4 字节数组，高位在前（网络字节序），例如 5556 -> [0, 0, 0x15, 0xB4]
     */
    @JvmStatic
    fun int2Bytes(value: Int): ByteArray = byteArrayOf(
        (value shr 24).toByte(),
        (value shr 16).toByte(),
        (value shr 8).toByte(),
        value.toByte()
    )
}
