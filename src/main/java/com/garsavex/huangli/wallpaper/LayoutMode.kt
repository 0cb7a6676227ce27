package com.garsavex.huangli.wallpaper

/**
 * 壁纸的布局模式
 */
enum class LayoutMode { LOCK, HOME, PURE_ART }
