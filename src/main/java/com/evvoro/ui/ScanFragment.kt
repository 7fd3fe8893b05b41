/*
 * Shows scan progress and results from the activity-scoped ScanViewModel. A row of 40 views built
 * in code acts as a progress bar, and a RecyclerView lists the apps sorted by risk. Observers
 * drive the screen: status "scanning" clears the bar, each (done, total) progress pair lights a
 * share of the cells, and each results list replaces the adapter. On first view creation a scan
 * starts by itself when there are no results and none is running. The cells must exist before any
 * observer lights them, so the grid is built first.
 */
package com.evvoro.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.gridlayout.widget.GridLayout
import com.evvoro.R
import com.evvoro.databinding.FragmentScanBinding
import com.evvoro.engine.AppInfo
import com.evvoro.viewmodel.ScanViewModel

/**
 * 扫描页
 *
 * 职责：
 * - 渲染 40 格像素进度条
 * - 驱动 RecyclerView 显示扫描结果
 * - 点击单项用 AppDetailActivity 查看详情
 */
class ScanFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; the binding getter throws
     * outside that window.
     */
    private var _binding: FragmentScanBinding? = null
    private val binding get() = _binding!!
    /**
     * Shared with the host activity, so scan state and results outlive this fragment's view.
     */
    private val vm: ScanViewModel by activityViewModels()

    // ── 像素格子（代码动态创建）
    private val totalCells  = 40
    private val cells       = mutableListOf<View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentScanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buildPixelGrid()

        // ── 观察扫描状态
        vm.status.observe(viewLifecycleOwner) { status ->
            if (status == "scanning") {
                lightCells(0, totalCells)
                binding.tvProgress.text = getString(R.string.scan_progress, 0, 0)
            }
        }

        // For example, 30 done of 120 gives 25 percent, which lights 10 of the 40 cells; a total
        // of 0 gives 0 instead of dividing by zero.
        vm.progress.observe(viewLifecycleOwner) { (done, total) ->
            val pct = if (total > 0) done * 100 / total else 0
            lightCells(pct, totalCells)
            binding.tvProgress.text = getString(R.string.scan_progress, done, total)
        }

        vm.results.observe(viewLifecycleOwner) { apps ->
            render(apps)
        }

        // ── 首次进入：无结果且未扫描则自动触发
        if (vm.results.value.isNullOrEmpty() && vm.status.value != "scanning") {
            // Otherwise the current results are drawn at once; an empty list with a scan running
            // keeps the progress text.
            vm.runScan()
        } else {
            render(vm.results.value ?: emptyList())
        }
    }

    private fun render(apps: List<AppInfo>) {
        // 按风险等级从高到低排序
        val sorted = apps.sortedByDescending { it.risk.order }
        // A new adapter is built on every call from the list sorted by descending risk order;
        // tapping a row opens AppDetailActivity with the package name under the "package" extra.
        binding.recyclerApps.adapter = AppAdapter(
            sorted,
            requireContext().packageManager
        ) { app ->
            startActivity(
                Intent(requireContext(), AppDetailActivity::class.java)
                    .putExtra("package", app.packageName)
            )
        }

        // The empty message appears only when no scan is running, so an empty list mid-scan leaves
        // the progress text alone.
        val empty = apps.isEmpty() && vm.status.value != "scanning"
        if (empty) {
            binding.tvProgress.text = getString(R.string.scan_empty)
        }
    }

    // ── 像素格子动态布局
    private fun buildPixelGrid() {
        val unlit = ContextCompat.getColor(requireContext(), R.color.aisd_surface_alt)
        val size  = dpToPx(16)                // 方格尺寸
        val margin = dpToPx(2)

        repeat(totalCells) {
            val cell = View(requireContext()).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    // A width of 0 with a column weight of 1 makes all cells share the row width
                    // equally.
                    width   = 0
                    height  = size
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(margin, margin, margin, margin)
                }
                setBackgroundColor(unlit)
            }
            binding.gridProgress.addView(cell)
            cells += cell
        }
    }

    private fun lightCells(pct: Int, total: Int) {
        val litColor  = ContextCompat.getColor(requireContext(), R.color.aisd_blue)
        val unlitColor = ContextCompat.getColor(requireContext(), R.color.aisd_surface_alt)
        // Integer maths truncates: 33 percent of 40 cells lights 13; the count is clamped to
        // 0..total.
        val lit = (total * pct / 100).coerceAtMost(total).coerceAtLeast(0)
        cells.forEachIndexed { i, v -> v.setBackgroundColor(if (i < lit) litColor else unlitColor) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from AppDetailActivity.
        vm.syncFromStore()
    }

    /**
     * Truncates to whole pixels; at density 2.75, 16 dp becomes 44 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding and the cells so the destroyed view hierarchy is not kept alive by this
        // fragment, and a new view builds and lights its own cells.
        _binding = null
        cells.clear()
    }
}
