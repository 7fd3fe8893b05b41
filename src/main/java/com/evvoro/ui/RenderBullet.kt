/*
 * Prefixes an item string with a middle dot and a space.
 */
package com.evvoro.ui

/* 每项前加 "· " 标记。 */
val RENDER_BULLET = fun(s: String): CharSequence {
    return "\u00B7 " + s
}
