/*
 * Holds the latest scan results in memory for lookup by package name and mirrors them as JSON in
 * the shared aisd_prefs store. On a missing, empty or unparsable entry, load keeps the current
 * in-memory list.
 */
package com.evvoro.util

import android.content.Context
import com.evvoro.engine.AppInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 全局的“最近一次检测结果”小缓存。
 */
object ScanStore {
    private val KEY = "scan_results_json"

    /** 最近一次主动检测的结果。可能为空。 */
    var lastResults: List<AppInfo> = emptyList()

    fun find(packageName: String): AppInfo? =
        lastResults.firstOrNull { it.packageName == packageName }

    /** 将扫描结果保存到 SharedPreferences 持久化。 */
    fun save(context: Context, apps: List<AppInfo>) {
        // Memory is updated before the try block, so the results stay in memory even when
        // serialization or writing fails.
        lastResults = apps
        try {
            // 剥离 components 字段减小存储体积。
            val light = apps.map { it.copy(components = emptyMap()) }
            val json = Gson().toJson(light)
            context.getSharedPreferences("aisd_prefs", Context.MODE_PRIVATE)
                .edit().putString(KEY, json).apply()
        } catch (_: Throwable) {
            // 存储失败不影响业务。
        }
    }

    /** 尝试从 SharedPreferences 恢复上次扫描结果到内存。 */
    fun load(context: Context) {
        try {
            val json = context.getSharedPreferences("aisd_prefs", Context.MODE_PRIVATE)
                .getString(KEY, null)
            if (!json.isNullOrEmpty()) {
                // The TypeToken keeps the generic element type, so Gson builds AppInfo objects
                // rather than generic maps.
                val type = object : TypeToken<List<AppInfo>>() {}.type
                val list: List<AppInfo>? = Gson().fromJson(json, type)
                if (list != null) lastResults = list
            }
        } catch (_: Throwable) {
            // 恢复失败忽略。
        }
    }
}
