package com.quatator.route.util

/** Masks the middle of a phone number, e.g. "13800001111" becomes "138****1111". */
fun getHideStr(str: String): String =
    if (str.length < 7) str else str.replaceRange(3, str.length - 4, "****")

/** The string with all blanks (spaces, tabs, line breaks) removed. */
fun String.replaceBlank(): String = replace(Regex("\\s"), "")
