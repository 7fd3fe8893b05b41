package com.evvoro.ai

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * AI 提供者统一接口。
 * 便于在不动 UI 的前提下切换 OpenAI / Anthropic / Gemini 等 Provider。
 * 多轮上下文由调用方维护为 ChatMessage 列表，在 [history] 中传入。
 */
interface AiProvider {
    /** @param system 系统提示词  @param history 历史消息 @param user 当前用户输入 */
    suspend fun chat(system: String, history: List<ChatMessage> = emptyList(), user: String): String

    val id: String       // provider key
    val label: String    // 显示名
    val remote: Boolean  // true = 远程需联网；false = 本地

    /** 最小建链测试：发极短请求，回复非空即视为可用。 */
    suspend fun ping(): Boolean = runCatching {
        // Any failure, including a network one, yields false; only cancellation propagates.
        chat("你是安全助手，请只回复一个词：ok", emptyList(), "ping").isNotBlank()
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }.getOrDefault(false)

    /**
     * 流式输出（默认回落为一次性；各 Provider 可覆写为真流式 SSE）。
     * @param onToken 每收到一段文本片段调用一次
     * @return 完整拼接后的回答
     */
    suspend fun stream(
        system: String,
        history: List<ChatMessage> = emptyList(),
        user: String,
        onToken: (String) -> Unit,
    ): String {
        // This fallback waits for the full reply, then delivers it as one token.
        val full = chat(system, history, user)
        onToken(full)
        return full
    }
}

/** 统一的安卓安全方向系统提示：强制"基于本机扫描快照"作答，避免幻觉。 */
const val ASSISTANT_SYSTEM_PROMPT =
    "你是 AISD 安卓杀毒软件的安全问答助手，具备资深安卓安全知识，且能结合【对话历史】连续作答。" +
        "回答必须基于用户提供的【本机扫描摘要】与【真实行为证据（Shizuku 取证）】，" +
        "用简体中文、分条列出地回答用户关于本机安全状况的问题，语气专业但易懂。" +
        "若用户的问题承接上文（如‘那第二个呢’），请参考对话历史中的上下文作答。" +
        "涉及风险时给出可操作的处置建议；若证据不足，明确说明‘依据不充分’，绝不臆测或编造。"

// 按 baseUrl 缓存 Retrofit 实例，避免每次请求重建。
private val retrofitCache = mutableMapOf<String, Retrofit>()
/**
 * One Retrofit per distinct base URL, reused by later calls.
 */
@Synchronized
internal fun retrofit(base: String): Retrofit = retrofitCache.getOrPut(base) {
    Retrofit.Builder().baseUrl(base).addConverterFactory(GsonConverterFactory.create()).build()
}

internal val gson = Gson()
/**
 * The literal is a valid media type, so the assertion cannot fail.
 */
internal val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()!!

/**
 * The 120 s read timeout applies between reads, so long pauses mid-stream are tolerated.
 */
private val sseClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .build()

/**
 * 通用 SSE 流式拉取：逐行读取 `data:` 事件并回调增量文本，返回拼接后的完整字符串。
 * @param extractDelta 从一条 data JSON 中提取本段增量文本（各 Provider 解析方式不同）
 */
internal fun streamSse(
    request: Request,
    onToken: (String) -> Unit,
    extractDelta: (String) -> String?,
): String {
    // Blocking call, so it must run off the main thread.
    val resp = sseClient.newCall(request).execute()
    if (!resp.isSuccessful) {
        resp.body?.close()
        // On non-2xx, the body is closed and this throws rather than returning partial text.
        error("云端返回 HTTP ${resp.code}")
    }
    val body = resp.body!!
    val src = body.source()
    val sb = StringBuilder()
    try {
        while (!src.exhausted()) {
            val line = src.readUtf8Line() ?: break
            val t = line.trim()
            // Blank lines, comments and event: lines are skipped; only data: payloads count.
            if (!t.startsWith("data:")) continue
            val data = t.removePrefix("data:").trim()
            if (data == "[DONE]") break
            // A payload that fails to parse is dropped, not fatal.
            val piece = runCatching { extractDelta(data) }.getOrNull()
            if (!piece.isNullOrEmpty()) { sb.append(piece); onToken(piece) }
        }
    } finally {
        // Runs even if onToken or reading throws, so the connection is released.
        body.close()
    }
    return sb.toString()
}
