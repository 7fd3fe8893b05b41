package com.evvoro.ui

/* 恒等渲染：逐项原样输出。 */
val RENDER_PLAIN: (String) -> CharSequence = { s -> s }
