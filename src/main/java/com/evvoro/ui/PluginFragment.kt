/*
 * Shows the plugin center: installed plugins and market samples as cards built in code, a
 * paste-and-scan install dialog, and an online update check with download. The `render` method
 * clears both containers and rebuilds every card from `PluginManager` state, so each action that
 * changes plugins (enable, delete, install) calls `render` again rather than patching views. The
 * upload path runs `PluginScanner` first, then `Plugin.fromJson`, and installs only when both
 * succeed. Update work runs in the view lifecycle scope and reports progress through
 * `tvUpdateStatus`. The binding is only usable between `onCreateView` and `onDestroyView`.
 */
package com.evvoro.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.databinding.FragmentPluginBinding
import com.evvoro.plugin.Plugin
import com.evvoro.plugin.PluginManager
import com.evvoro.plugin.PluginScanner
import com.evvoro.update.Updater
import kotlinx.coroutines.launch

/** 插件中心页：已安装 / 样例商城 / 上传与扫描拒绝原因 / 在线更新。 */
class PluginFragment : Fragment() {

    /**
     * Backing field for the view binding; it is nulled in `onDestroyView` so the fragment does not
     * hold the destroyed view tree, and the `binding` getter below throws if used outside that
     * window.
     */
    private var _binding: FragmentPluginBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentPluginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnUpload.setOnClickListener { showUploadSheet() }
        binding.btnTemplate.setOnClickListener { showTemplate() }
        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        render()
    }

    /**
     * Re-renders on return so changes to `PluginManager` state show up, but only while the view
     * exists, since `onResume` can run without a live binding.
     */
    override fun onResume() { super.onResume(); if (_binding != null) render() }

    // ---------------- 渲染 ----------------

    private fun render() { renderInstalled(); renderMarket() }

    private fun renderInstalled() {
        val ctx = requireContext()
        val box = binding.containerInstalled
        box.removeAllViews()
        // Each stored user entry is parsed from its JSON; any entry that fails to parse is
        // silently skipped instead of breaking the list, and the built-in finance plugin is
        // appended after the user plugins.
        val installed = PluginManager.userPlugins(ctx).mapNotNull { (_, json) ->
            runCatching { Plugin.fromJson(json) }.getOrNull()
        } + PluginManager.builtinFinance()
        // Shows a dim placeholder line instead of cards when nothing parsed.
        if (installed.isEmpty()) {
            val tv = TextView(requireContext()).apply {
                text = getString(R.string.plugin_none_installed)
                textSize = 10f
                setTextColor(resources.getColor(R.color.aisd_text_dim, null))
            }
            box.addView(tv); return
        }
        // A spacer goes only between cards, so three plugins give card, space, card, space, card.
        installed.forEachIndexed { i, p ->
            if (i > 0) box.addView(space())
            box.addView(pluginCard(p, editable = true))
        }
    }

    private fun renderMarket() {
        val box = binding.containerMarket
        box.removeAllViews()
        // Market samples are rendered with `editable = false`, so they get the enable toggle but
        // never a delete button.
        PluginManager.MARKET_SAMPLES.forEachIndexed { i, p ->
            if (i > 0) box.addView(space())
            box.addView(pluginCard(p, editable = false))
        }
    }

    /** 插件卡片：名称 / 版本 / 能力摘要 / 启用 / 删除。 */
    private fun pluginCard(p: Plugin, editable: Boolean): View {
        val ctx = requireContext()
        val card = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_glass_card)
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        // 标题行：名称 + 官方标识 + 版本
        val titleRow = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        titleRow.addView(TextView(ctx).apply {
            text = p.name; textSize = 13f
            setTextColor(resources.getColor(R.color.aisd_text, null))
            setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD)
        })
        // A zero-width view with weight 1 takes the free space and pushes the official badge and
        // version text to the right edge.
        titleRow.addView(View(ctx).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(0, 1, 1f)
        })
        if (p.official) {
            titleRow.addView(TextView(ctx).apply {
                text = " ${getString(R.string.plugin_official)} "; textSize = 9f
                setBackgroundResource(R.drawable.bg_risk_badge)
                setTextColor(resources.getColor(R.color.aisd_text, null))
            })
        }
        titleRow.addView(TextView(ctx).apply {
            text = " v${p.version} "; textSize = 9f
            setTextColor(resources.getColor(R.color.aisd_text_dim, null))
        })
        card.addView(titleRow)

        card.addView(TextView(ctx).apply {
            text = "${getString(R.string.plugin_author)}：${p.author}"; textSize = 9f
            setTextColor(resources.getColor(R.color.aisd_text_dim, null))
        })
        if (p.description.isNotBlank()) {
            card.addView(TextView(ctx).apply {
                text = p.description; textSize = 10f
                setTextColor(resources.getColor(R.color.aisd_text, null))
                setPadding(0, dp(6), 0, 0)
            })
        }
        // 插件能力摘要
        val caps = buildList {
            if (p.permCombos.isNotEmpty()) add(getString(R.string.plugin_cap_combo, p.permCombos.size))
            if (p.pkgBlacklist.isNotEmpty()) add(getString(R.string.plugin_cap_blacklist, p.pkgBlacklist.size))
            if (p.pkgWhitelist.isNotEmpty()) add(getString(R.string.plugin_cap_whitelist, p.pkgWhitelist.size))
            if (p.theme != null) add(getString(R.string.plugin_cap_theme))
        }
        if (caps.isNotEmpty()) {
            card.addView(TextView(ctx).apply {
                text = caps.joinToString(" · "); textSize = 9f
                setTextColor(resources.getColor(R.color.aisd_blue, null))
                setPadding(0, dp(6), 0, 0)
            })
        }

        val actions = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, 0)
        }
        // The enabled state is read once, when the card is built; the click writes its inverse and
        // then `render` rebuilds this card, so the next click reads fresh state. The toast uses
        // `!enabled`, which is the state just set.
        val enabled = PluginManager.isEnabled(ctx, p.id)
        actions.addView(Button(ctx).apply {
            text = getString(if (enabled) R.string.plugin_disable else R.string.plugin_enable)
            textSize = 10f
            setOnClickListener {
                PluginManager.setEnabled(ctx, p.id, !enabled)
                render()
                Toast.makeText(ctx,
                    if (!enabled) getString(R.string.plugin_on) else getString(R.string.plugin_off),
                    Toast.LENGTH_SHORT).show()
            }
        })
        // Delete is offered only on installed cards and never for the built-in plugin id.
        if (editable && p.id != PluginManager.BUILTIN_ID) {
            actions.addView(View(ctx).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(0, 1, 1f)
            })
            actions.addView(Button(ctx).apply {
                text = getString(R.string.plugin_delete); textSize = 10f
                setOnClickListener {
                    AlertDialog.Builder(ctx)
                        .setTitle(R.string.plugin_delete)
                        .setMessage(R.string.plugin_delete_confirm)
                        .setPositiveButton(R.string.plugin_yes) { _, _ ->
                            PluginManager.remove(ctx, p.id); render()
                        }
                        .setNegativeButton(android.R.string.cancel, null).show()
                }
            })
        }
        card.addView(actions)
        return card
    }

    /** 上传对话框：粘贴插件 JSON，扫描通过才安装，拒绝给出原因。 */
    private fun showUploadSheet() {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = getString(R.string.plugin_upload_hint)
            // The editor starts filled with the sample template, so a user can scan it as is or
            // edit it.
            setText(PluginManager.sampleTemplate())
            minLines = 8; textSize = 11f
        }
        val scroll = android.widget.ScrollView(ctx).apply { addView(input) }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.plugin_upload_title)
            .setView(scroll)
            .setPositiveButton(R.string.plugin_upload_scan) { _, _ ->
                val raw = input.text.toString()
                // The scanner judges the raw text first; parsing happens only after a Pass. A Pass
                // can still fail `fromJson`, and that case is reported as a bad format. Verdicts
                // that are neither Pass nor Reject close the dialog with no message.
                val verdict = PluginScanner.scan(raw)
                if (verdict is PluginScanner.Verdict.Pass) {
                    val meta = runCatching { Plugin.fromJson(raw) }.getOrNull()
                    if (meta == null) {
                        showResult(false, getString(R.string.plugin_scan_fail),
                            listOf(getString(R.string.plugin_bad_format)))
                    } else {
                        // The raw JSON, not the parsed object, is stored under the parsed id, and
                        // `renderInstalled` parses it again on each render.
                        PluginManager.install(ctx, meta.id, raw)
                        showResult(true, getString(R.string.plugin_scan_pass, meta.name),
                            listOf(verdict.level))
                        render()
                    }
                } else if (verdict is PluginScanner.Verdict.Reject) {
                    showResult(false, getString(R.string.plugin_scan_reject), verdict.reasons)
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Builds the intro, a blank line, then numbered reasons; `trim` drops the last newline. For
     * example, reasons ["a", "b"] give "intro\n\n1. a\n2. b".
     */
    private fun showResult(pass: Boolean, title: String, reasons: List<String>) {
        val ctx = requireContext()
        val body = StringBuilder()
        body.append(if (pass) getString(R.string.plugin_pass_intro) else getString(R.string.plugin_reject_intro))
        body.append("\n\n")
        reasons.forEachIndexed { i, r -> body.append("${i + 1}. $r\n") }
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(body.toString().trim())
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun showTemplate() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.plugin_template_title)
            .setMessage(PluginManager.sampleTemplate())
            .setPositiveButton(android.R.string.ok, null).show()
    }

    // ---------------- 在线更新 ----------------

    private fun checkUpdate() {
        val ctx = requireContext()
        // The button stays disabled until the check returns, which blocks overlapping checks; it
        // is re-enabled whatever the outcome.
        binding.btnCheckUpdate.isEnabled = false
        binding.tvUpdateStatus.text = getString(R.string.update_checking)
        // `viewLifecycleOwner.lifecycleScope` cancels the coroutine when the view is destroyed, so
        // the binding accesses after the suspend happen only while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            // Available opens the dialog without changing the status text, so "checking" stays
            // shown until a download starts or the dialog is dismissed.
            when (val s = Updater.check(ctx)) {
                is Updater.State.UpToDate ->
                    binding.tvUpdateStatus.text = getString(R.string.update_latest, s.latest)
                is Updater.State.Available -> showUpdateDialog(s)
                is Updater.State.Failed ->
                    binding.tvUpdateStatus.text = getString(R.string.update_fail, s.reason)
                else -> {}
            }
            binding.btnCheckUpdate.isEnabled = true
        }
    }

    private fun showUpdateDialog(s: Updater.State.Available) {
        val ctx = requireContext()
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.update_available, s.versionName))
            .setMessage("${s.notes}\n\n${getString(R.string.update_size_hint)}")
            .setPositiveButton(R.string.update_download) { _, _ -> downloadUpdate(s) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun downloadUpdate(s: Updater.State.Available) {
        val ctx = requireContext()
        // The status starts at 0 percent; the progress lambda then rewrites the same text with
        // each value passed in.
        binding.tvUpdateStatus.text = getString(R.string.update_downloading, 0)
        viewLifecycleOwner.lifecycleScope.launch {
            // The expected sha256 is handed to `download` together with the URL, and only the
            // returned state decides what happens next.
            val st = Updater.download(ctx, s.url, s.sha256) { pct ->
                binding.tvUpdateStatus.text = getString(R.string.update_downloading, pct)
            }
            when (st) {
                is Updater.State.Ready -> {
                    binding.tvUpdateStatus.text = getString(R.string.update_ready)
                    // Ready shows its message first and then passes the downloaded file to the
                    // installer; Failed shows its reason, and any other state leaves the text as
                    // it is.
                    Updater.install(ctx, st.file)
                }
                is Updater.State.Failed ->
                    binding.tvUpdateStatus.text = getString(R.string.update_fail, st.reason)
                else -> {}
            }
        }
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2.75, `dp(14)` is 38.5, which
     * becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Full-width, 10dp-tall blank view used as the gap between cards.
     */
    private fun space() = View(requireContext()).apply {
        layoutParams = android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(10),
        )
    }
    /**
     * Drops the binding so the view tree can be collected.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
