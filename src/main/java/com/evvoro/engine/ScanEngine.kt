/*
 * Scans every installed app except this one, rating each through feature extraction, the local
 * risk engine, enabled plugins, a virus signature lookup and a bytecode scan. It then saves the
 * full result list. scan loads VirusIntel first, then starts one evaluate call per app on the IO
 * dispatcher and awaits them in list order. scanPackage reuses evaluate for a single package, and
 * its result is not written to ScanStore.
 */
package com.evvoro.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.evvoro.plugin.PluginManager
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * 全量扫描引擎：枚举已安装应用 → 特征提取 → 风险评估 → 插件与病毒库/字节码联动，
 * 并把结果整表存入 ScanStore。
 *
 * - 扫描整体在 Default 调度器上运行；各应用的评估在 IO 调度器上并发执行
 */
class ScanEngine(context: Context, private val prefs: Prefs) {

    /**
     * The application context is stored rather than the passed one. It serves the package manager,
     * plugin lookup, the frozen check and saving.
     */
    private val appContext: Context = context.applicationContext

    /**
     * onProgress runs on the Default dispatcher, not the main thread, with done going 1..total. An
     * empty app list gives no callbacks and saves an empty list.
     */
    suspend fun scan(onProgress: (done: Int, total: Int) -> Unit): List<AppInfo> {
        return withContext(Dispatchers.Default) {
            // 确保病毒库已加载
            VirusIntel.ensureLoaded(appContext)

            val pm = appContext.packageManager
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { it.packageName != appContext.packageName }
            val total = apps.size

            // 各应用评估在 IO 调度器上并发执行
            val evaluated = apps.map { app ->
                async(Dispatchers.IO) { evaluate(app, pm) }
            }
            // Awaiting in index order means onProgress(3, total) fires only after the third app is
            // done, even if the fourth finished earlier. An exception from any evaluate surfaces
            // here, so save below is never reached.
            val results = evaluated.mapIndexed { i, d -> d.await().also { onProgress(i + 1, total) } }

            ScanStore.save(appContext, results)
            results
        }
    }

    /**
     * 单包评估，返回完整 AppInfo。
     */
    internal fun evaluate(app: ApplicationInfo, pm: PackageManager): AppInfo {
        // ===== 事实层（信任信息 + 元信息 + 包信息）=====
        val trust = FeatureExtractor.trustInfo(app, pm)
        val meta = FeatureExtractor.metaInfo(app, pm)
        val facts = FeatureExtractor.packageFacts(app, pm)

        // ===== 特征提取（权限向量 + 组件向量） =====
        val (permVec, compVec) = FeatureExtractor.extract(app, pm)

        // 从权限向量还原危险权限名单
        val permissions = FeatureExtractor.dangerousFromVec(permVec)

        // ===== 风险评估 =====
        // 两个本地引擎都关 → 空结果；否则按特征评估
        var r = if (!prefs.useLocalP && !prefs.useLocalB) {
            // Plugins and the checks below still run on this empty baseline.
            RiskEngine.empty()
        } else {
            RiskEngine.evaluateFromFeatures(permissions, compVec, trust)
        }

        // 已启用插件：命中理由并入强证据（去重），置信度至少为 1
        val plugins = PluginManager.enabledPlugins(appContext)
        val pv = RiskEngine.applyPlugins(r, app.packageName, permissions.toSet(), plugins)
        if (pv.reasons.isNotEmpty()) {
            // Plugin reasons are merged without duplicates, and confidence is lifted to at least
            // 1: 0 becomes 1, while 3 stays 3.
            r = r.copy(strong = (r.strong + pv.reasons).distinct(), confidence = max(r.confidence, 1))
        }

        // The score's level is capped by the tier's maximum, so a high composite cannot exceed
        // what the tier allows.
        var risk = RiskLevel.cappedByOrder(RiskLevel.fromScore(r.composite), r.tier.maxRiskLevel)
        val forced = pv.forcedLevel
        // A forced level replaces the baseline except in two cases. Forced LOW over SAFE stays
        // SAFE, and forced MID over HIGH stays HIGH. Forced HIGH over SAFE gives HIGH, and forced
        // SAFE over HIGH gives SAFE.
        if (forced != null) {
            // 插件强制等级；插件给 LOW 而基线为 SAFE 时保持 SAFE，组合命中的 MID 不降低 HIGH
            risk = if ((forced == RiskLevel.LOW && risk == RiskLevel.SAFE) ||
                (forced == RiskLevel.MID && risk == RiskLevel.HIGH)) risk else forced
        }
        val strong = r.strong.toMutableList()
        val potential = r.potential.toMutableList()

        // 病毒库命中联动（对评为非安全的非系统应用）：签名命中 → 强证据 + HIGH
        // 系统应用不查
        var virusHit = ""
        // A set FLAG_SYSTEM bit marks a system app, and both detection layers skip it.
        val isSys = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        // Only non-SAFE apps are hashed. A hit forces HIGH, which also makes the bytecode layer
        // below run.
        if (risk != RiskLevel.SAFE && !isSys) {
            // 第 1 层：APK 级签名哈希
            VirusIntel.checkApk(app.sourceDir)?.let { v ->
                strong += "病毒库签名命中：${v.malware}（置信度 ${v.conf}）"
                virusHit = v.malware
                risk = RiskLevel.HIGH
            }
        }
        // 第 2 层：字节码特征（硬命中 → 强证据 + HIGH；软命中 → 潜在风险）
        if (risk != RiskLevel.SAFE && !isSys) {
            val dm = DexScan.scanApk(app.sourceDir)
            if (dm.isHardHit) {
                strong += "字节码实锤特征：${dm.hardHits.joinToString("、")}"
                risk = RiskLevel.HIGH
                // A family name from the signature layer is kept; the variant label fills virusHit
                // only when that layer found nothing.
                if (virusHit.isBlank()) virusHit = "字节码特征命中（未匹配已知家族哈希，属变种）"
            } else if (dm.softHits.isNotEmpty()) {
                // Soft hits add a potential reason but leave risk unchanged.
                potential += "字节码可疑特征：${dm.softHits.joinToString("、")}"
            }
        }

        // If the label lookup throws, the package name is shown instead.
        val appName = runCatching { pm.getApplicationLabel(app).toString() }
            .getOrElse { app.packageName }

        // compVec must line up by index with COMPONENT_FEATURES and be at least as long. A value
        // above 0.5 counts as present, so 1.0 gives true and 0.0 gives false.
        val componentFlags = FeatureDefs.COMPONENT_FEATURES.mapIndexed { i, name ->
            name to (compVec[i] > 0.5f)
        }.toMap()

        return AppInfo(
            packageName = app.packageName,
            appName = appName,
            isSystem = isSys,
            risk = risk,
            composite = r.composite,
            scoreP = r.permScore,
            scoreB = r.behavScore,
            levelB = r.level,
            perms = permissions,
            components = componentFlags,
            strongReasons = strong,
            potentialReasons = potential,
            confidence = r.confidence,
            installer = meta.installer,
            signer = meta.signer,
            firstInstallTime = meta.firstInstall,
            versionName = facts.versionName,
            versionCode = facts.versionCode,
            targetSdk = facts.targetSdk,
            uid = facts.uid,
            debuggable = facts.debuggable,
            allowBackup = facts.allowBackup,
            serviceCount = facts.serviceCount,
            receiverCount = facts.receiverCount,
            activityCount = facts.activityCount,
            isQuarantined = prefs.isQuarantined(app.packageName),
            isFrozen = QuarantineManager.isFrozen(appContext, app.packageName),
            isIgnored = prefs.isIgnored(app.packageName),
            virusHit = virusHit,
            tier = r.tier,
            tierNote = r.tierNote
        )
    }

    /** 单个应用评估：包不存在时返回 null。 */
    suspend fun scanPackage(pkg: String): AppInfo? = withContext(Dispatchers.Default) {
        val pm = appContext.packageManager
        // Any exception from getApplicationInfo, such as for an uninstalled package, yields null
        // instead of propagating.
        val app = runCatching { pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA) }.getOrNull() ?: return@withContext null
        evaluate(app, pm)
    }

    // 无资源需要释放
    fun close() {}
}
