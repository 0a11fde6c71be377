/*
 * Copies text to the system clipboard through utilcode's ClipboardUtils.
 */
package com.quatator.route.util

import com.blankj.utilcode.util.ClipboardUtils

/**
 * 复制文本到剪贴板
 */
fun copyToClipboard(str: String) {
    ClipboardUtils.copyText(str)
}
