package com.evvoro.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.evvoro.R
import com.evvoro.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 实时防护前台服务：
 * - 运行期间监听新装应用，评估为中/高风险时发出通知；
 * - 每次启动（开关、开机、每周定时）执行一次全盘扫描，结果与手动扫描一样保存。
 */
class ShieldService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val prefs by lazy { Prefs(this) }

    private val installReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // An update of an installed app is not a new install.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
            val pkg = intent.data?.schemeSpecificPart ?: return
            scope.launch {
                val app = ScanEngine(this@ShieldService, prefs).scanPackage(pkg) ?: return@launch
                if (app.risk == RiskLevel.HIGH || app.risk == RiskLevel.MID) notifyRisk(app)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL_SHIELD, getString(R.string.shield_realtime), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERT, "风险应用提醒", NotificationManager.IMPORTANCE_HIGH))
        val ongoing = NotificationCompat.Builder(this, CHANNEL_SHIELD)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.shield_realtime))
            .setContentText("正在监听新安装的应用")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, ID_ONGOING, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        ContextCompat.registerReceiver(this, installReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            // Kept as a manual scan keeps it: ScanEngine saves the results, the summary and time follow.
            val results = ScanEngine(this@ShieldService, prefs).scan { _, _ -> }
            prefs.lastScanSummary = prefs.buildScanSummary(results)
            prefs.lastScanTime = System.currentTimeMillis()
        }
        return START_STICKY
    }

    private fun notifyRisk(app: AppInfo) {
        val n = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle("${app.appName}：${getString(app.risk.labelRes)}")
            .setContentText(app.riskReasons.firstOrNull() ?: app.packageName)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java)!!.notify(app.packageName.hashCode(), n)
    }

    override fun onDestroy() {
        unregisterReceiver(installReceiver)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_SHIELD = "shield"
        const val CHANNEL_ALERT = "risk_alert"
        const val ID_ONGOING = 1001
    }
}
