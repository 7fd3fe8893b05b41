/*
 * Builds offline, rule-based answers and risk reports as plain text, with no network call.
 * answerFromPrompt cuts a formatted prompt into summary, evidence and question sections using
 * fixed markers, then passes them to answer. answer picks one advice block by checking the
 * question for keywords. report separately counts apps by risk level and lists the high-risk ones.
 * The object holds no state, so its methods can be called in any order.
 */
package com.evvoro.ai

import com.evvoro.engine.AppInfo
import com.evvoro.engine.RiskLevel

/**
 * 离线时的本地规则引擎：基于扫描摘要 + Shizuku 取证证据给出解读。
 */
object MockAnalyzer {

    // prompt 中的分节标记，用于按节切块
    private const val TAG_SUMMARY = "【本机扫描摘要】"
    /**
     * Tag order matters: the summary is read up to this tag and the evidence from it up to the
     * question tag, so prompts must place them summary, evidence, question.
     */
    private const val TAG_EVIDENCE = "【真实行为证据（Shizuku 取证）】"
    private const val TAG_QUESTION = "用户问题："

    /**
     * 从格式化 prompt 中解析扫描摘要、取证证据与用户问题后作答。
     */
    fun answerFromPrompt(prompt: String): String {
        // If the evidence tag is missing, the summary runs to the end of the prompt and so also
        // contains the question text.
        val scan = sectionBetween(prompt, TAG_SUMMARY, TAG_EVIDENCE)
        val ev = sectionBetween(prompt, TAG_EVIDENCE, TAG_QUESTION)
        val afterQ = prompt.substringAfter(TAG_QUESTION, "").trim()
        // A blank or missing question falls back to a default question about which risks need
        // handling.
        val q = if (afterQ.isBlank()) "本机有哪些需要处理的风险？" else afterQ
        return answer(scan.trim(), q, ev.trim())
    }

    /**
     * Returns "" when start is absent, and searches for end only after start, so an earlier end
     * tag is ignored; if end is never found, the section runs to the end of text.
     */
    private fun sectionBetween(text: String, start: String, end: String): String {
        val s = text.indexOf(start)
        if (s < 0) return ""
        val from = s + start.length
        val e = text.indexOf(end, from)
        return if (e < 0) text.substring(from) else text.substring(from, e)
    }

    fun answer(scanSummary: String, question: String, evidence: String = ""): String {
        val q = question.trim()
        val hasSample = scanSummary.isNotBlank()
        // Evidence containing either of these phrases is treated exactly like no evidence.
        val hasEvidence = evidence.isNotBlank() && !evidence.contains("未授权") && !evidence.contains("未检测到")
        val sb = StringBuilder()
        sb.append("【AISD 本地引擎解读】\n\n")

        if (!hasSample) {
            sb.append("尚未进行扫描。建议先到“扫描”页执行全盘扫描，再让我解读结果。\n\n")
        } else {
            sb.append("已掌握的本机扫描摘要：\n${scanSummary}\n\n")
        }
        if (hasEvidence) {
            sb.append("真实行为取证（Shizuku，实际被授权/行使过）：\n${evidence}\n\n")
        }

        sb.append("针对你的问题「$q」，本地引擎建议：\n")
        // Only the first matching branch is used: evidence beats every keyword, and a question
        // containing both 风险 and 权限 gets the risk advice.
        if (hasEvidence) {
            sb.append("1. 上述取证是该应用【实际行使过】的敏感操作，可信度高于权限声明，建议优先处理。\n")
            sb.append("2. 对命中“监听通知/读取短信/剪贴板/悬浮窗”的应用，立即卸载或强制停止。\n")
            sb.append("3. 普通工具类应用通常不需要设备管理器或无障碍服务，持有即需重点核查。\n")
        } else if (q.contains("高危") || q.contains("风险") || q.contains("威胁")) {
            sb.append("1. 优先卸载或隔离“高风险”应用，尤其是申请了短信/通讯录/定位/后台自启/无障碍/设备管理器权限的应用。\n")
            sb.append("2. 对“中风险”应用，前往系统设置检查其实际权限授予情况，回收不必要的权限。\n")
            sb.append("3. 开启 AISD 实时防护，监控新装应用与危险权限变更。\n")
        } else if (q.contains("权限")) {
            sb.append("1. 重点关注：短信(SMS)、通讯录、精确位置、麦克风、相机、后台启动、无障碍服务、设备管理器。\n")
            sb.append("2. 正常工具类应用通常不需要“设备管理器”或“无障碍服务”，若某应用持有这类权限需警惕。\n")
        } else if (q.contains("卸载") || q.contains("怎么处理") || q.contains("怎么办")) {
            sb.append("1. 进入应用详情页点击“卸载”，或在系统设置中卸载。\n")
            sb.append("2. 若无法卸载（系统应用/设备管理器激活），先到设置-安全-设备管理器取消其管理员权限再卸载。\n")
        } else {
            sb.append("1. 保持系统与 AISD 为最新。\n")
            sb.append("2. 仅从官方应用商店安装应用，关闭“未知来源”安装。\n")
            sb.append("3. 定期执行全盘扫描并查看风险报告。\n")
        }
        if (!hasEvidence) {
            sb.append("\n（提示：在设置中授权 Shizuku 后，我可读取应用真实行使过的敏感操作，结论更有据。）")
        }
        return sb.toString()
    }

    /** 风险统计归纳 */
    fun report(apps: List<AppInfo>): String {
        val total = apps.size
        // The three counts add up to total only when every app has one of these three levels.
        val high = apps.filter { it.risk == RiskLevel.HIGH }
        val mid = apps.filter { it.risk == RiskLevel.MID }
        val low = apps.filter { it.risk == RiskLevel.LOW }
        val sb = StringBuilder()
        sb.append("【AISD 本地风险报告】\n\n")
        sb.append("共扫描 $total 个应用。\n")
        sb.append("高风险：${high.size} 个；中风险：${mid.size} 个；低风险：${low.size} 个。\n\n")
        if (high.isNotEmpty()) {
            sb.append("高风险应用建议立即处理：\n")
            // Confidence 2 shows 高 and 1 shows 中; any other value shows 低.
            high.forEach { a ->
                val conf = when (a.confidence) { 2 -> "高"; 1 -> "中"; else -> "低" }
                // Uses the first strong reason, else the first potential reason, else a fixed
                // fallback text.
                val why = a.strongReasons.firstOrNull()
                    ?: a.potentialReasons.firstOrNull() ?: "综合风险偏高"
                sb.append("- ${a.appName}（${a.packageName}）｜可信度${conf}｜$why\n")
            }
        } else {
            sb.append("未发现明显高风险应用，设备状态良好。\n")
        }
        return sb.toString()
    }
}
