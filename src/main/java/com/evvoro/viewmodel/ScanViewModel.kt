package com.evvoro.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvoro.engine.AppInfo
import com.evvoro.engine.ScanEngine
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import kotlinx.coroutines.launch

/** 扫描状态、进度与结果，由仪表盘与扫描页共享（activity 作用域）。 */
class ScanViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)
    val status = MutableLiveData("idle")
    /** (done, total) */
    val progress = MutableLiveData(0 to 0)
    val results = MutableLiveData<List<AppInfo>>(ScanStore.lastResults)

    /** 页面重新显示时跟上 ScanStore（标记、后台扫描、重置）；扫描进行中不动。 */
    fun syncFromStore() {
        if (status.value != "scanning" && results.value !== ScanStore.lastResults) results.value = ScanStore.lastResults
    }

    fun runScan() {
        if (status.value == "scanning") return
        status.value = "scanning"
        viewModelScope.launch {
            try {
                val list = ScanEngine(getApplication(), prefs).scan { done, total -> progress.postValue(done to total) }
                prefs.lastScanSummary = prefs.buildScanSummary(list)
                prefs.lastScanTime = System.currentTimeMillis()
                results.value = list
            } finally {
                status.value = "done"
            }
        }
    }
}
