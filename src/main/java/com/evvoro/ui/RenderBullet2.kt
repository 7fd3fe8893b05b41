package com.evvoro.ui

// 每项前加 "· " 标记。
val RENDER_BULLET2: (String) -> CharSequence = { raw -> ("\u00B7 " + raw) }
