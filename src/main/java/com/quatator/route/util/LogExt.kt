package com.quatator.route.util

/** Logs the string itself, as "text".logD(). */
fun String.logD() = logD(this)
