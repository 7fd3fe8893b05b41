/*
 * Turns a cloud-control JSON string into an immutable Plugin value. Invalid entries are dropped
 * one by one, and only a missing id or name fails the parse. fromJson reads each section through
 * JSONObject opt accessors and builds the weights, combos and theme in local collections. It then
 * passes them in order to the constructor. Two private extensions share the rule that blank
 * strings count as absent.
 */
package com.evvoro.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * 云控模式插件
 *
 * 纯 JSON 云控微调（零代码、零可执行载荷），覆盖范围：
 *  - 规则/阈值微调    → permWeights / pkgBlacklist / pkgWhitelist / permCombos
 *  - 主题/UI 微调     → theme（颜色令牌为字符串，radiusDp 为圆角，0..24 有效）
 *  - 情报扩增         → extraChecks（检测项 id 列表）
 *
 * 设计：纯数据类 + JSONObject 解析。
 */
data class Plugin(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    /** 云控权重覆盖：权限key → 权重（0..1） */
    val permWeights: Map<String, Float> = emptyMap(),
    /** 云控追加黑名单包名 */
    val pkgBlacklist: List<String> = emptyList(),
    /** 云控追加白名单包名（免检） */
    val pkgWhitelist: List<String> = emptyList(),
    /** 云控权限组合规则（至少两个权限且 reason 非空才收录） */
    val permCombos: List<PermCombo> = emptyList(),
    /**
     * 云控主题令牌微调——纯 JSON 颜色/圆角变量，零代码零资源。
     * 未下发或空白的字段为 null；radiusDp 仅 0..24 有效；
     * density 取 "compact"/"cozy"。
     */
    val theme: PluginTheme? = null,
    /**
     * 云控情报扩增：检测项 id 列表（空白项忽略）。
     */
    val extraChecks: List<String> = emptyList(),
    /** 是否官方云控 */
    val official: Boolean = false,
) {
    data class PermCombo(
        val perms: List<String>,
        val reason: String,
        val unknownSourceOnly: Boolean = true,
    )

    companion object {
        /** 从 JSON 字符串解析云控插件（id/name 缺失或空白时抛 IllegalArgumentException，其余字段缺失用缺省值） */
        fun fromJson(src: String): Plugin {
            // Input that is not a JSON object makes the JSONObject constructor throw JSONException
            // before any field is checked.
            val o = JSONObject(src)
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("缺少 id")
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("缺少 name")
            val pw = HashMap<String, Float>()
            // A missing or non-numeric weight falls back to -1.0 and fails the range check, so it
            // is skipped. For example, 0.3 is kept as 0.3f and 1.5 is dropped.
            o.optJSONObject("permWeights")?.let { w ->
                w.keys().forEach { k -> val v = w.optDouble(k, -1.0); if (v in 0.0..1.0) pw[k] = v.toFloat() }
            }
            val combos = ArrayList<PermCombo>()
            o.optJSONArray("permCombos")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped silently.
                    val c = arr.optJSONObject(i) ?: continue
                    // Blank perm strings are removed before the size check, so ["a","","b"] still
                    // yields two perms.
                    val ps = ArrayList<String>(); c.optJSONArray("perms")?.let { pa -> for (j in 0 until pa.length()) pa.optString(j).takeIf { it.isNotBlank() }?.let(ps::add) }
                    // A combo is kept only when reason is non-blank and at least two perms
                    // survive; unknownSourceOnly defaults to true when absent.
                    c.optString("reason").takeIf { it.isNotBlank() }?.let { r -> if (ps.size >= 2) combos.add(PermCombo(ps, r, c.optBoolean("unknownSourceOnly", true))) }
                }
            }
            // 云控主题令牌：各字段缺失或空白为 null；仅当 theme 对象存在才解析（否则整体 null）。
            val theme = o.optJSONObject("theme")?.let { t ->
                fun col(k: String): String? = t.optStringOrNull(k)
                // A radiusDp that is absent falls back to -1 and becomes null, as does a value
                // such as 30. density accepts only the exact lowercase values.
                PluginTheme(
                    primary = col("primary"),
                    background = col("background"),
                    surface = col("surface"),
                    text = col("text"),
                    textDim = col("textDim"),
                    radiusDp = t.optInt("radiusDp", -1).takeIf { it in 0..24 },
                    density = t.optString("density").takeIf { it == "compact" || it == "cozy" },
                )
            }
            // Arguments are positional, so their order must follow the constructor's parameter
            // order.
            return Plugin(
                id, name, o.optString("version", "1.0.0"), o.optString("author", "匿名"), o.optString("description", ""),
                pw, o.optStringList("pkgBlacklist"), o.optStringList("pkgWhitelist"), combos,
                theme, o.optStringList("extraChecks"), o.optBoolean("official", false),
            )
        }

        /**
         * A missing array yields an empty list, and blank elements are dropped.
         */
        private fun JSONObject.optStringList(key: String): List<String> =
            optJSONArray(key)?.let { a: JSONArray -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } } ?: emptyList()

        /**
         * The has/isNull check keeps an explicit JSON null from being read as text, so it counts
         * as absent.
         */
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
    }
}
