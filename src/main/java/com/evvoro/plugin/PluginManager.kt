/*
 * Stores which plugins are switched on, plus the raw JSON of user-installed plugins, in one
 * private SharedPreferences file, and turns them into a list of active Plugin objects. Enabled ids
 * are kept as a string set under a single key, and each user plugin's JSON sits under its own
 * "pkg:"-prefixed key. install and remove first write or delete that JSON entry and then update
 * the enabled set. enabledPlugins resolves each enabled id in turn: first the built-in plugin,
 * then the market samples, then the stored JSON parsed through Plugin.fromJson.
 */
package com.evvoro.plugin

import android.content.Context
import android.content.SharedPreferences

/**
 * 插件管理器：启用状态与已安装插件（原始 JSON）的存取。
 */
object PluginManager {
    /**
     * Every read and write below opens this one file, so the enabled-id set and the "pkg:" JSON
     * entries live side by side in it.
     */
    private const val PREFS = "aisd_plugins"
    private const val KEY_ENABLED = "enabled_ids"
    /**
     * Serves as the default enabled set whenever none has been stored, and is the first id matched
     * in enabledPlugins.
     */
    const val BUILTIN_ID = "builtin.finance"

    /** 样例商城：离线内置的示例插件。 */
    val MARKET_SAMPLES = listOf(
        Plugin(
            id = "market.sms_guard",
            name = "短信扣费防线（市场）",
            version = "1.1.0",
            author = "社区 @secure_dev",
            description = "对同时持有短信+通话+后台服务的来源不明应用提高风险等级，专治订阅扣费木马。",
            permCombos = listOf(Plugin.PermCombo(
                listOf("SEND_SMS", "READ_PHONE_STATE"),
                "可发短信且可读手机状态，存在私自订阅扣费风险",
                true,
            )),
            official = false,
        ),
        Plugin(
            id = "market.privacy_plus",
            name = "隐私加固（市场）",
            version = "1.0.2",
            author = "社区 @privacy_lab",
            description = "把「后台定位 + 相册读取」组合列为强提醒，社交与相册类应用请谨慎安装。",
            permCombos = listOf(Plugin.PermCombo(
                listOf("ACCESS_BACKGROUND_LOCATION", "READ_MEDIA_IMAGES"),
                "后台定位叠加相册读取，存在隐私跟踪风险",
                true,
            )),
            official = false,
        ),
        Plugin(
            id = "market.night_theme",
            name = "午夜紫主题包（市场）",
            version = "1.0.0",
            author = "社区 @ui_maker",
            description = "为 AISD 换上一套午夜紫配色与圆角，UI 随心定制。",
            theme = PluginTheme(primary = "#8B7CFF", radiusDp = 12, density = "cozy"),
            official = false,
        ),
    )

    /** 启用的插件集合（含内置）。默认启用内置金融守护插件。 */
    private fun enabledIds(ctx: Context): Set<String> {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default applies only while the key is missing; once a set is stored, an empty set
        // means nothing is enabled, not even the built-in.
        return sp.getStringSet(KEY_ENABLED, null) ?: setOf(BUILTIN_ID)
    }

    fun isEnabled(ctx: Context, id: String): Boolean = enabledIds(ctx).contains(id)

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The same default is used here, so the first toggle of another id keeps the built-in on;
        // for example, setEnabled(ctx, "x", true) on fresh prefs stores {builtin.finance, x}.
        val cur = sp.getStringSet(KEY_ENABLED, null) ?: setOf(BUILTIN_ID)
        // The stored set is copied into a new mutable set before changing it, and the copy is what
        // gets written back.
        val next = cur.toMutableSet()
        // Set semantics: enabling an id twice, or disabling one that is absent, leaves the set
        // unchanged.
        if (on) next.add(id) else next.remove(id)
        sp.edit().putStringSet(KEY_ENABLED, next).apply()
    }

    /** 已安装的用户插件（id 与原始 JSON）。 */
    fun userPlugins(ctx: Context): List<Pair<String, String>> {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reads every entry in the file; the prefix filter drops enabled_ids, and the safe cast
        // drops non-String values, so "pkg:my.plugin" yields ("my.plugin", raw).
        return sp.all.filterKeys { it.startsWith("pkg:") }.mapNotNull { (k, v) ->
            (v as? String)?.let { k.removePrefix("pkg:") to it }
        }
    }

    fun install(ctx: Context, id: String, raw: String) {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Installing an id that is already stored overwrites its JSON.
        sp.edit().putString("pkg:$id", raw).apply()
        setEnabled(ctx, id, true)  // 安装默认启用
    }

    fun remove(ctx: Context, id: String) {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit().remove("pkg:$id").apply()
        // Only this id's JSON and enabled flag are cleared; the built-in and market plugins have
        // no JSON here and are just switched off.
        setEnabled(ctx, id, false)
    }

    /** 当前已启用的插件（含内置；解析失败的用户插件被跳过）。 */
    fun enabledPlugins(ctx: Context): List<Plugin> {
        val ids = enabledIds(ctx)
        // The built-in and market ids always come from code, never from prefs. An id with missing or
        // unparsable JSON gives no entry. Order follows set iteration, not install order.
        return ids.mapNotNull { id ->
            if (id == BUILTIN_ID) builtinFinance() else MARKET_SAMPLES.firstOrNull { it.id == id } ?: loadUserPlugin(ctx, id)
        }
    }

    private fun loadUserPlugin(ctx: Context, id: String): Plugin? {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing entry gives null, so an id that is enabled but has no stored JSON is skipped.
        val raw = sp.getString("pkg:$id", null) ?: return null
        // Any exception from fromJson becomes null, so one malformed entry does not stop the rest
        // of the list.
        return runCatching { Plugin.fromJson(raw) }.getOrNull()
    }

    fun export(ctx: Context, id: String): String? {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns the stored text as it was installed, or null for any id never passed to install.
        return sp.getString("pkg:$id", null)
    }

    /** 官方内置插件：金融支付守护（高危权限组合规则）。 */
    fun builtinFinance(): Plugin = Plugin(
        id = BUILTIN_ID,
        name = "金融支付守护（官方）",
        version = "1.0.0",
        author = "AISD 官方",
        description = "对持有无障碍+悬浮窗+短信组合的可疑应用额外加严，用于防护金融诈骗与验证码劫持。已通过安全扫描。",
        permCombos = listOf(
            Plugin.PermCombo(listOf("BIND_ACCESSIBILITY_SERVICE", "SYSTEM_ALERT_WINDOW", "READ_SMS"),
                reason = "无障碍+悬浮窗+短信组合，命中金融诈骗/验证码劫持特征", unknownSourceOnly = true),
            Plugin.PermCombo(listOf("BIND_ACCESSIBILITY_SERVICE", "BIND_DEVICE_ADMIN"),
                reason = "无障碍+设备管理器组合，可自动操作界面并阻止卸载", unknownSourceOnly = true)
        ),
        official = true
    )

    /** 示例自定义插件模板（供开发者复制起步）。 */
    fun sampleTemplate(): String = """
        {
          "id": "my.plugin",
          "name": "我的自定义插件",
          "version": "1.0.0",
          "author": "我",
          "description": "示例：把常驻后台+定位的应用提高风险权重。",
          "permCombos": [
            {
              "perms": ["ACCESS_BACKGROUND_LOCATION", "RECEIVE_BOOT_COMPLETED"],
              "reason": "后台定位且开机自启，疑似持续追踪",
              "unknownSourceOnly": true
            }
          ],
          "theme": {
            "primary": "#2E8BFF",
            "radiusDp": 4,
            "density": "cozy"
          }
        }
    """.trimIndent()
}
