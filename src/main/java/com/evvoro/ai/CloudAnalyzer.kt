/*
 * Asks an OpenAI-compatible chat endpoint to judge an installed app's risk and turns the reply
 * into panel text. analyzeApp runs on the IO dispatcher and sends the fixed system prompt with
 * context text that buildContext makes from the AppInfo. extractJson trims the reply to its JSON
 * and a shared Gson parses it into Verdict, which render formats. A blank key, an unusable verdict
 * or any thrown error yields Fallback.
 */
package com.evvoro.ai

import com.evvoro.engine.AppInfo
import com.evvoro.engine.TrustBaseline
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 「云端引擎研判」：
 *   - 携带密钥调用 OpenAiProvider（OpenAI 兼容格式），得出研判结论
 *   - 研判结论以一段文本返回，并标注「云端引擎研判」
 *
 * 未配置密钥，或任何一环（网络、解析）失败，一律返回 [Result.Fallback]。
 */
object CloudAnalyzer {

    sealed class Result {
        /** 研判成功，text 为最终面板文本 */
        data class Success(val text: String) : Result()
        /** 研判不可用（未配置密钥、调用或解析失败） */
        object Fallback : Result()
    }

    /** 故障隔离：异常一律降级为 Fallback */
    suspend fun analyzeApp(
        app: AppInfo,
        endpoint: String,
        apiKey: String,
        model: String,
    ): Result = withContext(Dispatchers.IO) {
        // A blank key returns at once, so no provider is created and no request is made.
        if (apiKey.isBlank()) return@withContext Result.Fallback
        try {
            val provider = OpenAiProvider(endpoint, apiKey, model)
            val raw = provider.chat(
                SYSTEM_PROMPT,
                emptyList(),
                buildContext(app),
            )
            val verdict = GsonHolder.gson.fromJson(extractJson(raw), Verdict::class.java)
            // Only verdict and advice are required; risk and reason may be missing, and render
            // then leaves their lines out.
            if (verdict == null || verdict.verdict.isNullOrBlank() || verdict.advice.isNullOrBlank()) Result.Fallback
            else Result.Success(render(verdict))
        } catch (e: Throwable) {
            // Catching Throwable turns network, provider and JSON syntax failures alike into
            // Fallback rather than letting them reach the caller.
            Result.Fallback
        }
    }

    /**
     * The requested field names risk, verdict, reason and advice match the serialized names in
     * Verdict, which is what lets the parse succeed.
     */
    private const val SYSTEM_PROMPT =
        "你是资深安卓安全分析师。基于我提供的应用真实特征（权限/组件/安装来源/本机启发式结论/信任分层）做威胁研判。" +
        "请只输出一个 JSON 对象，字段为：risk(安全/低风险/中风险/高风险)、verdict(一句话结论)、reason(研判理由)、advice(处置建议)。" +
        "不要输出 JSON 以外的任何内容。\n" +
        "信任分层纪律：若【信任分层】标明为系统核心/厂商预置/正规商店应用，除非发现明确恶意行为实锤，" +
        "不得判定为病毒或高风险；这类应用的风险等级不得超过其分层上限（系统/预置最高「低风险」，正规商店最高「中风险」）。" +
        "仅凭权限声明不足以采信为病毒——必须结合真实行为与来源判断。"

    /** 将 AppInfo 的真实数据拼成上下文文本 */
    internal fun buildContext(app: AppInfo): String {
        val sb = StringBuilder()
        sb.append("应用名称：").append(app.appName).append('\n')
        sb.append("包名：").append(app.packageName).append('\n')
        sb.append("是否系统应用：").append(if (app.isSystem) "是" else "否").append('\n')
        sb.append("安装来源：").append(app.installer).append('\n')
        sb.append("信任分层：").append(TrustBaseline.describe(app.tier, app.packageName)).append('\n')
        // Empty signer and list fields become explicit placeholders, so the model sees a stated
        // absence instead of a blank value.
        sb.append("签名指纹：").append(if (app.signer.isBlank()) "未知" else app.signer).append('\n')
        sb.append("危险权限：").append(if (app.perms.isEmpty()) "无" else app.perms.joinToString("、")).append('\n')
        // The composite score is scaled to 0–100 and truncated, so 0.737 becomes 73.
        sb.append("本机综合风险分：").append((app.composite * 100).toInt()).append("（满分100）").append('\n')
        sb.append("本机实锤依据：").append(if (app.strongReasons.isEmpty()) "无" else app.strongReasons.joinToString("；")).append('\n')
        sb.append("本机潜在依据：").append(if (app.potentialReasons.isEmpty()) "无" else app.potentialReasons.joinToString("；")).append('\n')
        return sb.toString()
    }

    /** 把模型返回的研判结果渲染为面板文本并标注「云端引擎研判」 */
    internal fun render(v: Verdict): String = buildString {
        // The header always comes first, and each non-null field adds one line. The final trim
        // removes the trailing newline.
        append("【云端引擎研判】\n")
        v.risk?.let { append("建议风险等级：").append(it).append('\n') }
        v.verdict?.let { append("结论：").append(it).append('\n') }
        v.reason?.let { append("理由：").append(it).append('\n') }
        v.advice?.let { append("建议：").append(it).append('\n') }
    }.trim()

    /** 兼容模型可能包裹在 ``` 或前后多余文本中的 JSON */
    internal fun extractJson(raw: String): String {
        var s = raw.trim()
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        // For "```json\n{...}\n```" the text is cut from the first '{' through the last '}'
        // inclusive. With no '{', or with the last '}' before the first '{', the trimmed reply is
        // returned unchanged.
        if (start in 0..end) s = s.substring(start, end + 1)
        return s
    }

    /**
     * A single Gson instance is reused for every call.
     */
    private object GsonHolder { val gson: Gson = Gson() }

    /** 云端研判返回的结构化对象 */
    data class Verdict(
        @SerializedName("risk") val risk: String? = null,
        @SerializedName("verdict") val verdict: String? = null,
        @SerializedName("advice") val advice: String? = null,
        @SerializedName("reason") val reason: String? = null,
    )
}
