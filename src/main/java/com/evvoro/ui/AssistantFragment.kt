/*
 * Runs a chat screen for security questions. Each question is shown with a placeholder bubble. A
 * URL-looking question is first checked against UrlThreatDb and then VirusIntel. Otherwise an
 * AiProvider (streamed when remote, MockProvider otherwise) gets a prompt built from the last scan
 * summary, Shizuku app-op evidence and threat briefs. The messages list is the one shared state:
 * the adapter renders it directly, coroutines replace the placeholder by its index, and
 * saveHistory stores it as JSON in Prefs without placeholders.
 */
package com.evvoro.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.evvoro.R
import com.evvoro.ai.ASSISTANT_SYSTEM_PROMPT
import com.evvoro.ai.AiProvider
import com.evvoro.ai.AiProviders
import com.evvoro.ai.ChatMessage
import com.evvoro.ai.MockProvider
import com.evvoro.databinding.FragmentAssistantBinding
import com.evvoro.databinding.ItemChatBinding
import com.evvoro.engine.AppControl
import com.evvoro.engine.DexScan
import com.evvoro.engine.InterceptBridge
import com.evvoro.engine.InterceptEngine
import com.evvoro.engine.RiskLevel
import com.evvoro.engine.ShizukuGate
import com.evvoro.engine.UrlThreatDb
import com.evvoro.engine.VirusIntel
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI 安全问答：
 * - 云端引擎可用时，基于「本机扫描摘要 + Shizuku 取证证据 + 本地病毒情报库」流式作答；
 * - 未配置云端或调用失败时降级为本地规则引擎（MockProvider），并提示失败原因；
 * - 命中内置威胁库或病毒情报库的链接直接作答；
 * - 多轮对话历史：近 N 条整体传递 + 更早自动压缩摘要 + 钉选消息始终保留；
 * - 对话历史持久化，关闭/重启后仍可回看。
 */
class AssistantFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAssistantBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // messages is a fragment field and outlives the view, so history is read from Prefs only
        // when the list is empty; on view recreation the kept list is reused.
        if (messages.isEmpty()) messages.addAll(loadHistory())
        // A new adapter is created per view but wraps the same messages list, so later edits to
        // messages only need the matching notify call.
        adapter = ChatAdapter(messages)
        binding.recyclerChat.adapter = adapter
        if (messages.isNotEmpty()) adapter.notifyItemRangeInserted(0, messages.size)
        updateCloudStatus()

        binding.btnSend.setOnClickListener { send(binding.etInput.text.toString()) }
        binding.btnAskScan.setOnClickListener {
            send("根据上次扫描结果，哪些应用风险最高？我该如何处理？")
        }
        binding.btnClear.setOnClickListener { clearChat() }
    }

    private fun updateCloudStatus() {
        val provider = AiProviders.create(prefs)
        binding.tvCloudStatus.text = when {
            !provider.remote -> getString(R.string.assistant_no_key)
            prefs.apiKey.isBlank() -> getString(R.string.assistant_no_key)
            else -> "云端引擎：${provider.label}"
        }
    }

    private fun send(text: String) {
        val q = text.trim()
        if (q.isBlank()) return
        binding.etInput.text?.clear()
        addMessage(ChatMsg("user", q))
        scrollBottom()

        val summary = prefs.lastScanSummary
        // Captured before the placeholder is added, so it is exactly the placeholder's index;
        // every later update writes to this slot.
        val thinkingIdx = messages.size
        addMessage(ChatMsg("thinking", getString(R.string.assistant_thinking)))

        lifecycleScope.launch {
            // 0) URL 安全查杀（内置威胁库 + 本地情报库）
            if (looksLikeUrl(q)) {
                // Both lookups run before any model call, and a hit answers directly and returns.
                // So a known bad link never reaches the provider.
                UrlThreatDb.ensureLoaded(requireContext())
                val hit = UrlThreatDb.lookup(q)
                if (hit != null) {
                    if (thinkingIdx < messages.size) messages[thinkingIdx] = ChatMsg("ai", buildThreatAnswer(hit))
                    adapter.notifyItemChanged(thinkingIdx); scrollBottom(); saveHistory(); return@launch
                }
                VirusIntel.ensureLoaded(requireContext())
                val vh = VirusIntel.lookupHost(q)
                if (vh != null) {
                    if (thinkingIdx < messages.size) messages[thinkingIdx] = ChatMsg("ai", buildHostAnswer(vh))
                    adapter.notifyItemChanged(thinkingIdx); scrollBottom(); saveHistory(); return@launch
                }
            }

            // 1) 组装真实证据与上下文（含多轮历史）
            val evidence = buildEvidence()
            // Recorded now so the final ChatMsg can carry whether Shizuku evidence was part of the
            // prompt.
            val hasEvidence = evidence.isNotBlank()
            val userPrompt = buildUserPrompt(summary, evidence, q)
            val provider = AiProviders.create(prefs)
            // Built after the question and placeholder were added; buildHistory relies on that
            // order to drop the new question.
            val history = buildHistory()

            // 2) 调用云端（流式）或降级为本地
            val reply = try {
                if (provider.remote) {
                    streamReply(provider, history, userPrompt, thinkingIdx)
                } else {
                    MockProvider.chat(ASSISTANT_SYSTEM_PROMPT, history, userPrompt)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling lifecycleScope stops the coroutine instead of being
                // treated as a provider failure and retried.
                throw e
            } catch (e: Exception) {
                // 失败后再以非流式（云端）或本地方式重试一次，并附上失败原因
                val local = runCatching { if (provider.remote) provider.chat(ASSISTANT_SYSTEM_PROMPT, history, userPrompt) else MockProvider.chat(ASSISTANT_SYSTEM_PROMPT, history, userPrompt) }.getOrDefault("")
                "$local\n\n（${getString(R.string.assistant_cloud_fail)}：${e.message}）"
            }

            // clearChat may have emptied the list while the reply was on its way.
            if (thinkingIdx < messages.size) messages[thinkingIdx] =
                ChatMsg("ai", reply.ifBlank { "（无可用答复）" }, hasEvidence)
            // The placeholder role "thinking" becomes "ai" here, so the finished answer is the
            // first version of this bubble that saveHistory keeps. A blank reply is shown as a
            // fixed fallback text.
            adapter.notifyItemChanged(thinkingIdx)
            scrollBottom()
            saveHistory()
        }
    }

    /** 远端流式回答：每收到一段就刷新气泡。 */
    private suspend fun streamReply(
        provider: AiProvider, history: List<ChatMessage>,
        userPrompt: String, thinkingIdx: Int
    ): String = withContext(Dispatchers.IO) {
        // Collects all deltas in arrival order; the full text is also the function's return value,
        // used by send as the reply.
        val sb = StringBuilder()
        provider.stream(ASSISTANT_SYSTEM_PROMPT, history, userPrompt) { delta ->
            sb.append(delta)
            // The stream callback runs on the IO dispatcher, so list and adapter updates are
            // posted to the main thread, and skipped once the view is gone. The bounds check covers
            // the list shrinking, for example after clearChat, before the post runs.
            _binding?.root?.post {
                if (thinkingIdx >= 0 && thinkingIdx < messages.size) {
                    // The bubble keeps the "thinking" role while streaming, so partial text is
                    // left out of saveHistory and buildHistory until send writes the final "ai"
                    // message.
                    messages[thinkingIdx] = ChatMsg("thinking", sb.toString())
                    adapter.notifyItemChanged(thinkingIdx)
                    scrollBottom()
                }
            }
        }
        sb.toString()
    }

    /** 清空当前会话并持久化。 */
    private fun clearChat() {
        // The count must be read before clear(), because notifyItemRangeRemoved needs the old
        // size.
        val n = messages.size
        messages.clear()
        adapter.notifyItemRangeRemoved(0, n)
        // Clears the stored history too, so a restart does not bring the messages back.
        prefs.assistantHistory = ""
        scrollBottom()
    }

    // ---------- 历史记忆：加载 / 持久化 / 发送前压缩 ----------

    private fun loadHistory(): List<ChatMsg> {
        val raw = prefs.assistantHistory
        if (raw.isBlank()) return emptyList()
        // Malformed JSON or a null result from Gson yields an empty list instead of an exception.
        val list = runCatching<List<ChatMsg>?> {
            gson.fromJson(raw, object : TypeToken<List<ChatMsg>>() {}.type)
        }.getOrNull() ?: return emptyList()
        return list.filter { it.role != "thinking" }  // 不恢复占位气泡
    }

    private fun saveHistory() {
        // Placeholders are dropped, so an answer still in progress is not persisted.
        val json = gson.toJson(messages.filter { it.role != "thinking" })
        prefs.assistantHistory = json
    }

    /**
     * 把内存历史组装成发送上下文：
     * - 去掉刚输入的问题与思考占位；
     * - 超过 HISTORY_CAP 的早期轮次自动压缩为一条「对话摘要」的 user 消息；
     * - pinned 的消息永远保留。
     */
    private fun buildHistory(): List<ChatMessage> {
        // send adds the question and then a placeholder; after removing placeholders the last item
        // is the new question, which goes separately as the user prompt.
        val real = messages.filter { it.role != "thinking" }.dropLast(1) // 去掉刚发的问题
        if (real.isEmpty()) return emptyList()
        val pinned = real.filter { it.pinned }
        val normal = real.filter { !it.pinned }
        // Pinned messages take slots from the cap first. Example: 2 pinned and 20 normal gives
        // keep = 14, so the last 14 normal messages stay whole and the first 6 are compressed.
        val keep = (HISTORY_CAP - pinned.size).coerceAtLeast(0)
        val recent = normal.takeLast(keep)
        val older = normal.dropLast(recent.size)
        val summary: List<ChatMsg> = if (older.isNotEmpty()) listOf(
            ChatMsg("user", "（早期对话摘要，供参考）\n" + compress(older))
        ) else emptyList()
        // Pinned messages are placed after the summary and before the recent ones, whatever their
        // original position. Every non-user role is sent as "assistant".
        return (summary + pinned + recent).map {
            ChatMessage(if (it.role == "user") "user" else "assistant", it.text)
        }
    }

    /** 把若干历史轮次压缩成一段可读摘要，省 token 但保留要点。 */
    private fun compress(msgs: List<ChatMsg>): String = buildString {
        msgs.forEach { m ->
            val who = if (m.role == "user") "用户" else "助手"
            // Only each message's first line, cut to 40 characters, is kept; a message "abc\ndef"
            // from the user becomes "· 用户：abc".
            val head = m.text.lineSequence().firstOrNull()?.take(40)?.replace("\n", " ") ?: ""
            append("· $who：$head\n")
        }
        append("（以上为压缩摘要，细节以当前上下文为准）")
    }

    /** 采集真实行为证据：仅当 Shizuku 已授权时，读取高/中风险应用的敏感权限使用痕迹。 */
    private suspend fun buildEvidence(): String = withContext(Dispatchers.IO) {
        // Without Shizuku authorization no evidence is gathered, and buildUserPrompt then uses its
        // fallback text.
        if (!ShizukuGate.isAuthorized()) return@withContext ""
        val targets = ScanStore.lastResults
            .filter { it.risk == RiskLevel.HIGH || it.risk == RiskLevel.MID }
            .sortedByDescending { it.risk.order }
            .take(8)
        if (targets.isEmpty()) return@withContext ""
        buildString {
            targets.forEach { app ->
                val ops = runCatching { ShizukuGate.getAppOps(app.packageName) }.getOrDefault(emptyList())
                if (ops.isEmpty()) return@forEach
                val lv = when (app.risk) {
                    RiskLevel.HIGH -> "高风险"; RiskLevel.MID -> "中风险"; else -> "低风险"
                }
                val items = ops.joinToString("、") { if (it.recent) "${it.label}(最近使用)" else it.label }
                append("- ${app.appName}（${app.packageName}）｜$lv｜$items\n")
            }
        }
    }

    /** 组装发送给大模型的用户提示（扫描摘要、行为证据、情报库、体检结果与处置能力说明）。 */
    private fun buildUserPrompt(summary: String, evidence: String, question: String): String = buildString {
        append("【本机扫描摘要】\n")
        // Blank inputs are replaced with fixed notes, so every section heading is always followed
        // by text.
        append(summary.ifBlank { "尚无扫描记录" })
        append("\n\n【真实行为证据（Shizuku 取证）】\n")
        append(evidence.ifBlank { "未授权 Shizuku 或未检测到高风险应用，以下仅依据权限声明" })
        append("\n\n【内置恶意下载源黑名单】\n")
        append(UrlThreatDb.brief())
        append("\n若用户给出的是下载链接，请先依据上述黑名单判断是否属于已知恶意分发源，再结合风险要素作答。")
        append("\n\n【本地病毒情报库（ThreatFox IOC）】\n")
        append(VirusIntel.brief())
        append("\n\n【设备环境体检（最近一次）】\n")
        append(prefs.lastAudit.ifBlank { "尚未体检" })
        append("\n若用户询问手机环境是否安全（无障碍服务/通知监听/设备管理器/USB调试/屏幕锁/悬浮窗/开机自启），请依据上述体检结果作答。")
        append("\n\n【拦截与处置能力（请如实转述，禁止夸大）】\n")
        append(InterceptBridge.capability().note()); append("\n"); append(InterceptEngine.capabilityNote()); append("\n"); append(DexScan.capabilityNote()); append("\n")
        append("【管控台账】${AppControl.summary(requireContext())}\n")
        append("重要约束：AISD 不提供也不宣称「内核级强拦截」，不会阻断其他应用联网或安装。被问到「能不能彻底拦截某个 App」时，请如实说明能做到事前查杀、事后冻结处置、新装监听，并引导用户到「拦截」页操作。\n")
        // The question comes last, after all context sections.
        append("用户问题：$question\n")
    }

    /** 内置「命中威胁库」时的直出回答。 */
    private fun buildThreatAnswer(hit: UrlThreatDb.ThreatUrl): String = buildString {
        append("链接安全查杀命中：该链接在 AISD 内置恶意下载源黑名单中，属于已知安卓恶意 APK 分发源。\n\n")
        append("• 链接：${hit.url}\n")
        // Only the exact status "online" is reported as still live; any other value is shown as
        // offline.
        append("• 状态：${if (hit.urlStatus == "online") "仍在线（高危，请勿访问）" else "已离线"}\n")
        append("• 威胁类型：${hit.threatType}\n")
        // The family line is omitted when blank or when it only repeats the generic
        // "malware_download" value.
        if (hit.malwareFamily.isNotBlank() && hit.malwareFamily != "malware_download")
            append("• 恶意家族：${hit.malwareFamily}\n")
        if (hit.tags.isNotEmpty()) append("• 标签：${hit.tags.joinToString("、")}\n")
        append("• 情报来源：${hit.reference}\n")
        if (hit.firstSeen.isNotBlank()) append("• 首次发现：${hit.firstSeen}\n")
        append("\n处置建议：不要从该链接下载或安装任何 APK。安卓系统不会主动拦截未知来源安装包，请先用 AISD 扫描后再决定是否安装。\n")
    }

    /** 内置「命中本地病毒情报库」时的直出回答。 */
    private fun buildHostAnswer(hit: VirusIntel.HostHit): String = buildString {
        append("链接安全查杀命中：该链接/域名在 AISD 本地病毒情报库中属于已知恶意分发源。\n\n")
        append("• 目标：${hit.value}\n")
        append("• 关联恶意家族：${hit.malware}\n")
        append("• 威胁类型：${hit.threatType}\n")
        append("• 情报置信度：${hit.conf}\n")
        append("\n处置建议：不要从该链接下载或安装任何 APK。安卓系统不会主动拦截未知来源安装包，建议用 AISD 扫描后再决定是否安装。\n")
    }

    /** 判断用户输入是否像一个下载/网址链接（http(s)://... 或裸域名/路径）。 */
    private fun looksLikeUrl(s: String): Boolean {
        val t = s.trim()
        if (t.startsWith("http://", true) || t.startsWith("https://", true)) return true
        // 裸域名：xxx.tld，可带端口与路径
        if (!t.contains(" ") && Regex("^[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(:\\d+)?(/.*)?$").matches(t)) return true
        return false
    }

    private fun addMessage(m: ChatMsg) {
        messages.add(m)
        // The new item is always at the end, so its index is size - 1.
        adapter.notifyItemInserted(messages.size - 1)
    }

    private fun scrollBottom() {
        // Uses _binding because it is also called from posted and coroutine code that can run
        // after the view is destroyed.
        _binding?.recyclerChat?.scrollToPosition(messages.size - 1)
    }

    override fun onResume() {
        super.onResume()
        updateCloudStatus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference. Later binding access throws, so async paths use _binding with
        // null checks.
        _binding = null
    }

    private val HISTORY_CAP = 16  // 历史上下文最大条数（超过则压缩早期轮次）

    private var _binding: FragmentAssistantBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Lazy because requireContext() fails before the fragment is attached.
     */
    private val prefs by lazy { Prefs(requireContext()) }
    private lateinit var adapter: ChatAdapter
    private val messages = mutableListOf<ChatMsg>()
    private val gson = Gson()

    /**
     * Inner so it can read the fragment's resources for colors.
     */
    inner class ChatAdapter(private val list: List<ChatMsg>) :
        RecyclerView.Adapter<ChatAdapter.VH>() {

        inner class VH(val b: ItemChatBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemChatBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val m = list[position]
            holder.b.tvBubble.text = m.text
            // 用户消息靠右（蓝字），助手消息靠左
            if (m.role == "user") {
                holder.b.rowChat.gravity = android.view.Gravity.END
                holder.b.tvBubble.setTextColor(resources.getColor(R.color.aisd_blue, null))
            } else {
                holder.b.rowChat.gravity = android.view.Gravity.START
                holder.b.tvBubble.setTextColor(resources.getColor(R.color.aisd_text, null))
            }
        }

        override fun getItemCount() = list.size
    }
}
