/*
 * Keeps per-package membership in named string sets (white, black, quarantine, overlay-blocked), a
 * set of packages AISD marked as frozen, and a capped text action log, all in one private
 * SharedPreferences file. Every mutator reads the stored set, copies it into a mutable set,
 * changes it and writes the whole set back with apply. The list name is any string key, so an
 * unknown name simply creates its own set.
 */
package com.evvoro.engine

import android.content.Context
import android.content.SharedPreferences

/**
 * 信任白名单 / 黑名单 / 隔离列表，以及 AISD 冻结标记和操作日志的持久化。
 */
object AppControl {
    private const val PREFS = "aisd_control"
    const val LIST_WHITE = "white"
    const val LIST_BLACK = "black"
    const val LIST_QUARANTINE = "quarantine"
    const val LIST_OVERLAY_BLOCKED = "overlay_blocked"
    private const val KEY_FROZEN = "frozen_by_us"
    private const val KEY_LOG = "action_log"

    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The returned set must not be modified in place, which is why every caller copies it with
     * toMutableSet before editing.
     */
    private fun setOf(context: Context, key: String): Set<String> =
        sp(context).getStringSet(key, emptySet()) ?: emptySet()

    private fun write(context: Context, key: String, value: Set<String>) =
        sp(context).edit().putStringSet(key, value).apply()

    fun inList(context: Context, list: String, pkg: String) = setOf(context, list).contains(pkg)

    /**
     * Adding to BLACK or QUARANTINE does not remove the package from WHITE, so only the white side
     * of the exclusion is enforced.
     */
    fun setList(context: Context, list: String, pkg: String, on: Boolean) {
        setOf(context, list).toMutableSet().let { cur ->
            if (on) cur.add(pkg) else cur.remove(pkg)
            write(context, list, cur)
        }
        // Mutual exclusion: adding to WHITE evicts from BLACK/QUARANTINE.
        if (list == LIST_WHITE && on) {
            setOf(context, LIST_BLACK).toMutableSet().let { cur ->
                cur.remove(pkg); write(context, LIST_BLACK, cur)
            }
            setOf(context, LIST_QUARANTINE).toMutableSet().let { cur ->
                cur.remove(pkg); write(context, LIST_QUARANTINE, cur)
            }
        }
    }

    fun listOf(context: Context, list: String) = setOf(context, list)

    // 冻结/解冻只记录由 AISD 自己操作过的应用。
    fun markFrozen(context: Context, pkg: String, on: Boolean) {
        setOf(context, KEY_FROZEN).toMutableSet().let { cur ->
            if (on) cur.add(pkg) else cur.remove(pkg)
            write(context, KEY_FROZEN, cur)
        }
    }

    fun wasFrozenByUs(context: Context, pkg: String) = setOf(context, KEY_FROZEN).contains(pkg)

    /**
     * Reflects only the stored mark, so an app frozen by other means reports false.
     */
    fun isFrozen(context: Context, pkg: String) = wasFrozenByUs(context, pkg)

    fun frozenList(context: Context) = setOf(context, KEY_FROZEN)

    fun clearFrozenMark(context: Context) {
        sp(context).edit().remove(KEY_FROZEN).apply()
    }

    /**
     * On the first call cur is empty, so trim drops the leading newline; once 201 lines exist,
     * takeLast drops the oldest.
     */
    fun log(context: Context, pkg: String, action: String, detail: String) {
        val sp = sp(context)
        val cur = (sp.getString(KEY_LOG, "") ?: "")
        val line = "${System.currentTimeMillis()}|$pkg|$action|$detail"
        // keep only the most recent 200 lines
        val next = (cur + "\n" + line).trim().lines().takeLast(200).joinToString("\n")
        sp.edit().putString(KEY_LOG, next).apply()
    }

    /**
     * Returns newest first: stored lines A, B, C with limit 2 give [C, B].
     */
    fun recentLog(context: Context, limit: Int = 10): List<String> {
        val raw = sp(context).getString(KEY_LOG, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return raw.lines().filter { it.isNotBlank() }.takeLast(limit).reversed()
    }

    fun summary(context: Context): String {
        val w = listOf(context, LIST_WHITE).size
        val b = listOf(context, LIST_BLACK).size
        val q = listOf(context, LIST_QUARANTINE).size
        val f = frozenList(context).size
        return "信任白名单 $w 个，黑名单 $b 个，隔离 $q 个，AISD 已冻结 $f 个。"
    }
}
