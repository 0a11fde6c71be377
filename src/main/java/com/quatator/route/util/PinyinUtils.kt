/*
 * Turns a string into its uppercase initials with pinyin4j, using one shared output format that is
 * uppercase and has no tones.
 */
package com.quatator.route.util

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType

private val pinyinFormat = HanyuPinyinOutputFormat().apply {
    caseType = HanyuPinyinCaseType.UPPERCASE
    toneType = HanyuPinyinToneType.WITHOUT_TONE
}

/**
 * 拼音首字母：汉字取其拼音（多音字取第一个读音）的首字母，字母和数字原样（大写）保留，其余字符略过（全被略过时返回原串），
 * 例如 "王者荣耀2" 得 "WZRY2"，"Zelda" 得 "ZELDA"。
 */
fun getPinyinInitials(str: String): String {
    val sb = StringBuilder()
    str.forEach { c ->
        val pinyin = try {
            PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat)
        } catch (e: Exception) {
            null
        }
        when {
            // pinyin[0] is the first reading and [0] its first letter, already uppercase because
            // of the format. Characters that are not Chinese give null or an empty array and fall
            // through to the next check.
            !pinyin.isNullOrEmpty() -> sb.append(pinyin[0][0])
            c.isLetterOrDigit() -> sb.append(c.uppercaseChar())
        }
    }
    // A string made only of symbols, e.g. "!?", yields nothing and is returned as it is.
    return sb.toString().ifEmpty { str }
}
