package com.quatator.route.mode

// 启动配置
data class AppStartConfig(
    val showJinIcon: Boolean,      // 是否显示金色图标
    val showFreeTimeText: Boolean, // 是否显示免费时长文字
    val freeTimeText: String       // 免费时长文字内容
)
