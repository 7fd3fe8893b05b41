/*
 * Sets up the Shizuku gate once per process, when the application starts.
 */
package com.evvoro

import android.app.Application
import com.evvoro.engine.ShizukuGate

/**
 * 全局 Application。启动时初始化 Shizuku Gate。
 */
class AISDApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShizukuGate.init(this)
    }
}
