package com.evvoro.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.databinding.FragmentInterceptBinding
import com.evvoro.engine.AppControl
import com.evvoro.engine.InterceptBridge
import com.evvoro.engine.InterceptEngine
import com.evvoro.engine.ShizukuGate
import com.evvoro.util.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 拦截页：链接查杀、拦截能力、AISD 冻结的应用、处置台账与隔离区。 */
class InterceptFragment : Fragment() {

    private var _binding: FragmentInterceptBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    private val prefs by lazy { Prefs(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentInterceptBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnInspect.setOnClickListener { inspect(binding.etTarget.text.toString()) }
        binding.btnGrantShizuku.setOnClickListener { grantShizuku() }
        binding.btnUnfreezeAll.setOnClickListener { confirmUnfreezeAll() }
        binding.btnOpenQuarantine.setOnClickListener { showQuarantine() }
        viewLifecycleOwner.lifecycleScope.launch {
            InterceptEngine.ensureLoaded(requireContext())
            renderStats()
        }
    }

    /** Authorization and frozen apps can change while another app is in front. */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun inspect(text: String) {
        if (text.isBlank()) {
            Toast.makeText(requireContext(), getString(R.string.intercept_input_empty), Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            InterceptEngine.ensureLoaded(requireContext())
            val hit = InterceptEngine.inspect(text)
            val (verdict, color) = when (hit.verdict) {
                InterceptEngine.Verdict.BLOCK -> R.string.intercept_verdict_block to R.color.risk_high
                InterceptEngine.Verdict.WARN -> R.string.intercept_verdict_warn to R.color.risk_mid
                InterceptEngine.Verdict.CLEAN -> R.string.intercept_verdict_clean to R.color.risk_safe
            }
            binding.boxResult.visibility = View.VISIBLE
            binding.tvResultVerdict.text = getString(verdict)
            binding.tvResultVerdict.setTextColor(resources.getColor(color, null))
            binding.tvResultCategory.text = getString(R.string.intercept_category_label,
                hit.category.ifBlank { "-" }, hit.severity.ifBlank { "-" })
            binding.tvResultEvidence.text = getString(R.string.intercept_evidence_label,
                hit.evidence.ifBlank { getString(R.string.intercept_no_evidence) })
            binding.tvResultAdvice.text = hit.advice.ifBlank { getString(R.string.intercept_advice_clean) }
            renderStats()
        }
    }

    private fun render() {
        val ctx = requireContext()
        val cap = InterceptBridge.capability()
        binding.tvCapBadge.text = getString(when {
            cap.canIntercept -> R.string.intercept_cap_ready
            cap.installed -> R.string.intercept_cap_unauthed
            else -> R.string.intercept_cap_absent
        })
        binding.tvCapNote.text = cap.note()

        binding.containerFrozen.removeAllViews()
        val frozen = AppControl.frozenList(ctx)
        if (frozen.isEmpty()) binding.containerFrozen.addView(line(getString(R.string.intercept_none_frozen)))
        frozen.sorted().forEach { pkg ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(line(pkg), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(ctx).apply {
                text = getString(R.string.intercept_unfreeze_one)
                setOnClickListener { act(pkg, "UNFREEZE") { InterceptBridge.unfreeze(ctx, pkg) } }
            })
            binding.containerFrozen.addView(row)
        }

        binding.containerAudit.removeAllViews()
        val log = AppControl.recentLog(ctx)
        if (log.isEmpty()) binding.containerAudit.addView(line(getString(R.string.intercept_no_audit)))
        // Each entry is "time|package|action|detail".
        log.forEach { entry ->
            val p = entry.split('|')
            val time = p[0].toLongOrNull()?.let {
                java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date(it))
            } ?: p[0]
            binding.containerAudit.addView(line("· $time ${p.drop(1).joinToString(" ")}"))
        }
    }

    private fun renderStats() {
        val s = InterceptEngine.stats()
        binding.tvNetStats.text = getString(R.string.intercept_net_stats, s.exactUrls, s.blockHosts, s.warnHosts, s.onlineBlock)
    }

    /** Runs a bridge call off the main thread, logs a Done result under [action], and shows its message. */
    private fun act(pkg: String?, action: String, call: () -> InterceptBridge.Result) {
        viewLifecycleOwner.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { call() }
            val msg = when (r) {
                is InterceptBridge.Result.Done -> r.via.also { if (pkg != null) AppControl.log(requireContext(), pkg, action, it) }
                is InterceptBridge.Result.Refused -> r.reason
                is InterceptBridge.Result.NotAvailable -> r.reason
            }
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
            render()
        }
    }

    private fun grantShizuku() {
        if (!ShizukuGate.isInstalled()) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.intercept_shizuku_missing_title)
                .setMessage(R.string.intercept_shizuku_missing_msg)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        ShizukuGate.requestPermission(requireActivity(), 101) { if (_binding != null) render() }
    }

    private fun confirmUnfreezeAll() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.intercept_unfreeze_all_confirm)
            .setPositiveButton(R.string.plugin_yes) { _, _ ->
                act(null, "UNFREEZE_ALL") { InterceptBridge.unfreezeAll(requireContext()) }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun showQuarantine() {
        val q = prefs.quarantinedList()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.intercept_quarantine)
            .setMessage(if (q.isEmpty()) getString(R.string.intercept_quarantine_empty) else q.sorted().joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun line(text: String) = TextView(requireContext()).apply {
        this.text = text
        textSize = 12f
        setTextColor(resources.getColor(R.color.aisd_text, null))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
