package com.evvoro.ui

import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evvoro.databinding.ItemAppBinding
import com.evvoro.engine.AppInfo

/** 扫描结果列表：图标、名称、包名与风险徽标，点击进入详情。 */
class AppAdapter(
    private val list: List<AppInfo>,
    private val pm: PackageManager,
    private val onClick: (AppInfo) -> Unit,
) : RecyclerView.Adapter<AppAdapter.VH>() {

    class VH(val b: ItemAppBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val app = list[position]
        val b = holder.b
        b.tvName.text = app.appName
        b.tvPkg.text = app.packageName
        // An app uninstalled since the scan has no icon any more.
        b.ivIcon.setImageDrawable(runCatching { pm.getApplicationIcon(app.packageName) }.getOrElse { pm.defaultActivityIcon })
        b.tvBadge.setText(app.risk.labelRes)
        b.tvBadge.setTextColor(ContextCompat.getColor(b.root.context, app.risk.colorRes))
        b.root.setOnClickListener { onClick(app) }
    }

    override fun getItemCount() = list.size
}
