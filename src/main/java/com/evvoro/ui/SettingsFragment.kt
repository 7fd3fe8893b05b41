/*
 * Renders and edits the app's settings screen: wallpaper mask, theme, analysis switches, cloud
 * provider with endpoint, model and key, scan reset, privacy text and Shizuku status.
 * onViewCreated first fills the widgets from Prefs and only then attaches listeners, so loading
 * values does not fire them. The mask slider and theme group write to Prefs at once, while the
 * switches and the provider fields reach Prefs only when save runs. The connection test builds a
 * provider from the fields as typed, even if they are unsaved.
 */
package com.evvoro.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.databinding.FragmentSettingsBinding
import com.evvoro.engine.ShizukuGate
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置：遮罩、本地P、云端、API、主题风格、隐私、Shizuku 状态+授权、保存与重置。
 */
class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so callbacks must run only while
     * the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Lazy because requireContext() fails before the fragment is attached.
     */
    private val prefs: Prefs by lazy { Prefs(requireContext()) }

        /**
         * Spinner positions map to these pairs in order. Position 0 is the offline entry, which
         * every fallback below uses.
         */
        private val providers = listOf(
        "offline" to R.string.settings_provider_offline,
        "openai" to R.string.settings_provider_openai,
        "anthropic" to R.string.settings_provider_anthropic,
        "gemini" to R.string.settings_provider_gemini
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the theme listener is attached, otherwise rgTheme.check would trigger a
        // theme change and activity recreation.
        loadPrefs()

        binding.sliderMask.value = prefs.maskAlpha
        // Each slider move is stored and applied straight away, without waiting for Save.
        binding.sliderMask.addOnChangeListener { _, value, _ ->
            prefs.maskAlpha = value
            (activity as? MainActivity)?.applyWallpaperMask(value)
        }

        binding.rgTheme.setOnCheckedChangeListener { _, checkedId ->
            val newTheme = when (checkedId) {
                R.id.rbThemePixel -> "pixel"
                R.id.rbThemeMaterial -> "material"
                R.id.rbThemeTerminal -> "terminal"
                else -> "pixel"
            }
            // Recreates only when the choice differs from the stored theme, so re-checking the
            // current button does not recreate again.
            if (prefs.theme != newTheme) (activity as? MainActivity)?.applyThemeAndRecreate(newTheme)
        }

        binding.spinnerProvider.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            providers.map { getString(it.second) }
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // A stored id missing from the list gives -1, which falls back to position 0.
        val index = providers.indexOfFirst { it.first == prefs.provider }
        binding.spinnerProvider.setSelection(if (index >= 0) index else 0)

        binding.btnSave.setOnClickListener { save() }
        // Clears only the stored scan summary, time and scan list. Provider and theme settings
        // stay as they are.
        binding.btnReset.setOnClickListener {
            prefs.lastScanSummary = ""
            prefs.lastScanTime = 0L
            ScanStore.save(requireContext(), emptyList())
            Toast.makeText(requireContext(), "已重置扫描数据", Toast.LENGTH_SHORT).show()
        }
        binding.btnPrivacy.setOnClickListener { showPrivacy() }
        binding.btnShizukuAuth.setOnClickListener { onShizukuAuth() }

        // 连接测试
        binding.btnTestConn.setOnClickListener { runHealthCheck() }

        refreshShizuku()
    }

    /**
     * Uses the current field contents, with blank endpoint or model replaced by that provider's
     * default. For example, position 2 with an empty model field gives the third provider's
     * default model. The key is never filled in from Prefs.
     */
    private fun currentProvider(): com.evvoro.ai.AiProvider {
        val id = providers.getOrNull(binding.spinnerProvider.selectedItemPosition)?.first ?: "offline"
        val ep = binding.etEndpoint.text.toString().trim().ifBlank { defaultEndpoint(id) }
        val m = binding.etModel.text.toString().trim().ifBlank { defaultModel(id) }
        val key = binding.etApiKey.text.toString().trim()
        return when (id) {
            "openai" -> com.evvoro.ai.OpenAiProvider(ep, key, m)
            "anthropic" -> com.evvoro.ai.AnthropicProvider(ep, key, m)
            "gemini" -> com.evvoro.ai.GeminiProvider(ep, key, m)
            else -> com.evvoro.ai.MockProvider
        }
    }

    /** 测试云端连接，更新状态行与 Toast */
    private fun runHealthCheck() {
        val provider = currentProvider()
        val ctx = requireContext()
        // The offline provider needs no network, so it reports available without pinging.
        if (!provider.remote) {
            binding.tvCloudStatus.text = getString(R.string.settings_provider_offline) + " · 常驻可用"
            Toast.makeText(ctx, "本地规则引擎常驻可用，无需联网", Toast.LENGTH_SHORT).show()
            return
        }
        // Continues if either the field or the saved key is non-blank.
        if (binding.etApiKey.text.toString().trim().isBlank() && prefs.apiKey.isBlank()) {
            Toast.makeText(ctx, "请先填写 API Key", Toast.LENGTH_SHORT).show(); return
        }
        // Disabled until the ping returns, so repeated taps cannot start overlapping checks.
        binding.btnTestConn.isEnabled = false
        binding.btnTestConn.text = getString(R.string.settings_test_conn) + "…"
        // Tied to the view lifecycle so the result is never applied to a destroyed view
        viewLifecycleOwner.lifecycleScope.launch {
            // The ping runs off the main thread, and only its boolean result is used.
            val ok = withContext(Dispatchers.IO) { provider.ping() }
            withContext(Dispatchers.Main) {
                binding.btnTestConn.isEnabled = true
                binding.btnTestConn.text = getString(R.string.settings_test_conn)
                val label = provider.label
                binding.tvCloudStatus.text = if (ok)
                    "云端引擎：$label · ${getString(R.string.settings_conn_ok)}"
                else
                    "云端引擎：$label · ${getString(R.string.settings_conn_fail)}"
                Toast.makeText(ctx, getString(if (ok) R.string.settings_conn_ok else R.string.settings_conn_fail),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the status on every resume, so the label catches up after the user returns from
        // another screen or app.
        refreshShizuku()
    }

    /** Shizuku 授权，结果回写状态行 */
    private fun onShizukuAuth() {
        // Without Shizuku installed there is nothing to ask for, so only a hint is shown.
        if (!ShizukuGate.isInstalled()) {
            Toast.makeText(requireContext(), getString(R.string.settings_shizuku_install), Toast.LENGTH_LONG).show()
            return
        }
        // The callback refreshes the label before the toast, so both show the same result.
        ShizukuGate.requestPermission(requireActivity(), 100) { granted ->
            refreshShizuku()
            Toast.makeText(requireContext(),
                getString(if (granted) R.string.settings_shizuku_status_ok else R.string.settings_shizuku_status_unauth),
                Toast.LENGTH_SHORT).show()
        }
    }

    /** 刷新 Shizuku 状态标签 + 授权按钮可用性 */
    private fun refreshShizuku() {
        // Three states: not installed (dim color, button off), authorized (safe color, button
        // off), and installed but unauthorized (the only state with the button on).
        val (text, colorRes, btnEnabled) = when {
            !ShizukuGate.isInstalled() ->
                Triple(getString(R.string.settings_shizuku_status_none), R.color.aisd_text_dim, false)
            ShizukuGate.isAuthorized() ->
                Triple(getString(R.string.settings_shizuku_status_ok), R.color.risk_safe, false)
            else ->
                Triple(getString(R.string.settings_shizuku_status_unauth), R.color.risk_low, true)
        }
        binding.tvShizukuStatus.text = text
        binding.tvShizukuStatus.setTextColor(resources.getColor(colorRes, null))
        binding.btnShizukuAuth.isEnabled = btnEnabled
    }

    private fun showPrivacy() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_privacy)
            .setMessage(R.string.privacy_text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Only fills widgets and writes nothing back. The spinner selection is set separately in
     * onViewCreated.
     */
    private fun loadPrefs() {
        binding.switchLocalP.isChecked = prefs.useLocalP
        binding.switchCloud.isChecked = prefs.useCloud
        binding.etApiKey.setText(prefs.apiKey)
        binding.etEndpoint.setText(prefs.endpoint)
        binding.etModel.setText(prefs.model)

        // Any unrecognized theme string shows as the pixel option.
        val themeId = when (prefs.theme) {
            "material" -> R.id.rbThemeMaterial
            "terminal" -> R.id.rbThemeTerminal
            else -> R.id.rbThemePixel
        }
        binding.rgTheme.check(themeId)
    }

    private fun save() {
        // Both local flags take their value from the same switch.
        prefs.useLocalP = binding.switchLocalP.isChecked
        prefs.useLocalB = binding.switchLocalP.isChecked
        prefs.useCloud = binding.switchCloud.isChecked
        val provider = providers.getOrNull(binding.spinnerProvider.selectedItemPosition)?.first ?: "offline"
        prefs.provider = provider
        val endpoint = binding.etEndpoint.text.toString().trim()
        // A blank endpoint is stored as the provider's default, so the field shows a concrete
        // value on the next load.
        prefs.endpoint = endpoint.ifBlank { defaultEndpoint(provider) }
        prefs.apiKey = binding.etApiKey.text.toString().trim()
        val model = binding.etModel.text.toString().trim()
        prefs.model = model.ifBlank { defaultModel(provider) }
        Toast.makeText(requireContext(), getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
    }

    /**
     * Ids not matched here, including offline, get the same value as the first branch.
     */
    private fun defaultEndpoint(provider: String) = when (provider) {
        "openai" -> "https://api.openai.com/v1/chat/completions"
        "anthropic" -> "https://api.anthropic.com/v1/messages"
        "gemini" -> "https://generativelanguage.googleapis.com/v1beta/models/gemini-1.5-flash:generateContent"
        else -> "https://api.openai.com/v1/chat/completions"
    }

    /**
     * Same id matching as defaultEndpoint, with unmatched ids getting the first branch's model.
     */
    private fun defaultModel(provider: String) = when (provider) {
        "openai" -> "gpt-4o-mini"
        "anthropic" -> "claude-3-5-sonnet-latest"
        "gemini" -> "gemini-1.5-flash"
        else -> "gpt-4o-mini"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding because the view is gone, and later use of binding would throw.
        _binding = null
    }
}
