/*
 * Checks the rule code under Robolectric. It covers Plugin.fromJson parsing and defaults,
 * PluginScanner verdicts and the order of their reasons, RiskLevel score bounds, and how
 * RiskEngine.applyPlugins resolves several plugins. It also checks how
 * RiskEngine.evaluateFromFeatures caps score, level and confidence for each trust tier. The comps
 * and trust helpers build the feature vector and TrustInfo that evaluateFromFeatures takes, so no
 * packages need to be installed.
 */
package com.evvoro

import com.evvoro.engine.FeatureDefs
import com.evvoro.engine.FeatureExtractor
import com.evvoro.engine.RiskEngine
import com.evvoro.engine.RiskLevel
import com.evvoro.engine.TrustBaseline
import com.evvoro.plugin.Plugin
import com.evvoro.plugin.PluginScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the scan and plugin jobs rest on: plugin parsing and scanning, risk tiers and plugin precedence. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Casts the verdict to Reject, so a Pass fails the calling test with a ClassCastException
     * instead of giving an empty list.
     */
    private fun reasons(json: String) = (PluginScanner.scan(json) as PluginScanner.Verdict.Reject).reasons

    @Test fun fromJsonFillsDefaultsAndDropsWhatIsOutOfRange() {
        // Each list mixes kept and dropped entries: weight 1.5 is out of range and "Y" is not a
        // number, and the combos with an empty permission or a blank reason go. In the theme, the
        // blank colour, radius 30 and unknown density become null while "text" stays.
        val p = Plugin.fromJson("""{"id":"a.b","name":"n","permWeights":{"SEND_SMS":0.3,"X":1.5,"Y":"x"},
            "permCombos":[{"perms":["A",""],"reason":"r"},{"perms":["A","B"],"reason":"r2"},{"perms":["A","B"],"reason":" "}],
            "pkgBlacklist":["p",""],"theme":{"primary":" ","radiusDp":30,"density":"wide","text":"#fff"}}""")
        // Absent version and author fall back to the defaults asserted here.
        assertEquals("1.0.0", p.version); assertEquals("匿名", p.author)
        assertEquals(mapOf("SEND_SMS" to 0.3f), p.permWeights)
        // Only the second combo survives, and it carries true in its third field although the JSON
        // set nothing for it.
        assertEquals(listOf(Plugin.PermCombo(listOf("A", "B"), "r2", true)), p.permCombos)
        assertEquals(listOf("p"), p.pkgBlacklist)
        val t = p.theme!!
        assertNull(t.primary); assertNull(t.radiusDp); assertNull(t.density); assertEquals("#fff", t.text)
        // With no theme key the theme is null, not an empty Theme.
        assertNull(Plugin.fromJson("""{"id":"a.b","name":"n"}""").theme)
        // A missing id and a blank name are both refused by throwing IllegalArgumentException
        // rather than by returning a partial Plugin.
        for (bad in listOf("""{"name":"n"}""", """{"id":"a","name":" "}""")) {
            assertTrue(runCatching { Plugin.fromJson(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test fun scannerRefusesOversizeMalformedAndEveryRuleItBreaks() {
        assertTrue(PluginScanner.scan("""{"id":"ok.id","name":"n"}""") is PluginScanner.Verdict.Pass)
        // The limit is 128 KiB: 131073 spaces are one character over, and the size level wins even
        // though blank text is not valid JSON either.
        assertEquals("体积超限", (PluginScanner.scan(" ".repeat(128 * 1024 + 1)) as PluginScanner.Verdict.Reject).level)
        // Well-formed JSON that is not an object still gets the malformed level.
        assertEquals("格式非法", (PluginScanner.scan("[]") as PluginScanner.Verdict.Reject).level)
        // 41 combos and 301 blacklist entries are each one over the limits of 40 and 300 that the
        // reasons name.
        val combos = (1..41).joinToString(",") { """{"perms":["A$it","B"],"reason":"r$it"}""" }
        val many = (1..301).joinToString(",") { "\"p$it\"" }
        val r = reasons("""{"id":"Bad","name":"n","permCombos":[$combos],"pkgBlacklist":[$many]}""")
        // The reasons come in a fixed order: the id first, then the combo count, then the
        // blacklist size.
        assertTrue(r[0].contains("不合法") && r[1].contains("超过 40 条") && r[2].contains("300"))
        // Five separate faults: a permission name in the package whitelist, a system package on
        // the blacklist, a combo of SEND_SMS with three other permissions, and a description
        // naming both a hidden risk and Runtime.exec.
        val r2 = reasons("""{"id":"ok.id","name":"n","pkgWhitelist":["READ_SMS"],"pkgBlacklist":["com.android.phone"],
            "permCombos":[{"perms":["SEND_SMS","A","B","C"],"reason":"broad"}],"description":"Runtime.exec 隐藏风险"}""")
        // One reason per fault: none is merged, and checking does not stop after the first.
        assertEquals(5, r2.size)
        assertTrue(r2[0].contains("READ_SMS") && r2[1].contains("com.android.phone") && r2[2].contains("无差别定罪"))
        // The fifth reason quotes the call in lower case although the description has
        // "Runtime.exec", so the match ignores case.
        assertTrue(r2[3].contains("隐藏风险") && r2[4].contains("runtime.exec"))
    }

    /**
     * Builds a 0/1 vector laid out in COMPONENT_FEATURES order; names not in that list set
     * nothing.
     */
    private fun comps(vararg on: String) = FloatArray(FeatureDefs.COMPONENT_FEATURE_COUNT) { if (FeatureDefs.COMPONENT_FEATURES[it] in on) 1f else 0f }
    /**
     * Takes system then known, but passes them to TrustInfo as known then system.
     */
    private fun trust(system: Boolean, known: Boolean, pkg: String = "com.test.x") = FeatureExtractor.TrustInfo(known, system, "", pkg)

    /**
     * The same perms and components are scored under three trust tiers, so only the tier changes
     * the outcome.
     */
    @Test fun trustTiersCapTheScoreAndTheLevel() {
        val perms = listOf("SEND_SMS", "READ_SMS", "SYSTEM_ALERT_WINDOW", "READ_CONTACTS", "RECEIVE_BOOT_COMPLETED")
        val c = comps("usesSMS", "bootCompleted", "usesContacts", "usesPhone", "hasService", "accessibilityService", "deviceAdmin")
        val unknown = RiskEngine.evaluateFromFeatures(perms, c, trust(false, false))
        assertEquals(TrustBaseline.Tier.UNKNOWN, unknown.tier)
        // With no trust the full score stands: level 3 at confidence 2.
        assertEquals(3, unknown.level); assertEquals(2, unknown.confidence)
        val store = RiskEngine.evaluateFromFeatures(perms, c, trust(false, true))
        // A known store app is capped at 0.71, just below the 0.72 HIGH bound, so it lands at
        // level 2 with confidence 1.
        assertTrue(store.composite <= 0.71f); assertEquals(2, store.level); assertEquals(1, store.confidence)
        val oem = RiskEngine.evaluateFromFeatures(perms, c, trust(true, false))
        // A system app is capped at 0.44, below the 0.45 MID bound, so it gets level 1 at most and
        // confidence 0.
        assertTrue(oem.composite <= 0.44f); assertTrue(oem.level <= 1); assertEquals(0, oem.confidence)
        // 0.9 on its own rates above LOW; the OEM tier's maxRiskLevel pulls it down to LOW.
        assertEquals(RiskLevel.LOW, RiskLevel.cappedByOrder(RiskLevel.fromScore(0.9f), TrustBaseline.Tier.OEM.maxRiskLevel))
        // Lower bounds are inclusive: 0.19 is SAFE, while 0.20, 0.45 and 0.72 each start the next
        // level.
        assertEquals(listOf(RiskLevel.SAFE, RiskLevel.LOW, RiskLevel.MID, RiskLevel.HIGH),
            listOf(0.19f, 0.20f, 0.45f, 0.72f).map { RiskLevel.fromScore(it) })
    }

    @Test fun pluginPrecedenceBlacklistThenWhitelistThenCombos() {
        // A zero baseline with no permissions, no components and unknown trust, so any forced
        // level comes from plugins.
        val base = RiskEngine.evaluateFromFeatures(emptyList(), comps(), trust(false, false))
        fun pl(name: String, black: List<String> = emptyList(), white: List<String> = emptyList(), combo: Boolean = false) =
            Plugin(name, name, "1", "a", "", pkgBlacklist = black, pkgWhitelist = white,
                permCombos = if (combo) listOf(Plugin.PermCombo(listOf("SEND_SMS", "READ_SMS"), "combo")) else emptyList())
        val perms = setOf("SEND_SMS", "READ_SMS")
        // Between a whitelist and a combo, the earlier plugin in the list decides: whitelist first
        // forces LOW, and combo first (next line) forces MID.
        assertEquals(RiskLevel.LOW, RiskEngine.applyPlugins(base, "p", perms, listOf(pl("w", white = listOf("p")), pl("c", combo = true))).forcedLevel)
        assertEquals(RiskLevel.MID, RiskEngine.applyPlugins(base, "p", perms, listOf(pl("c", combo = true), pl("w", white = listOf("p")))).forcedLevel)
        // A blacklist beats a whitelist even when listed second, and source joins the names of
        // every matching plugin, in list order, with "、".
        val v = RiskEngine.applyPlugins(base, "p", perms, listOf(pl("w", white = listOf("p")), pl("b", black = listOf("p"))))
        assertEquals(RiskLevel.HIGH, v.forcedLevel); assertEquals("w、b", v.source)
        // Combos marked unknown-source-only skip store apps.
        val store = RiskEngine.evaluateFromFeatures(emptyList(), comps(), trust(false, true))
        // The combo here keeps its default third field, so against a store-trusted result it
        // forces nothing.
        assertNull(RiskEngine.applyPlugins(store, "p", perms, listOf(pl("c", combo = true))).forcedLevel)
    }
}
