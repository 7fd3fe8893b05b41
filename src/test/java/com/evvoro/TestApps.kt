package com.evvoro

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Installs made-up packages into Robolectric's package manager for the scans to rate. */
object TestApps {
    /** Enough for HIGH: SMS + contacts + phone + overlay + boot, and a hidden background service. */
    val RISKY = listOf("SEND_SMS", "READ_SMS", "READ_CONTACTS", "READ_PHONE_STATE", "SYSTEM_ALERT_WINDOW",
        "RECEIVE_BOOT_COMPLETED", "DELETE_PACKAGES", "WRITE_SETTINGS", "ACCESS_FINE_LOCATION")

    fun install(pkg: String, label: String, perms: List<String>, service: Boolean = false, apk: ByteArray = byteArrayOf(1)): PackageInfo {
        val ctx = RuntimeEnvironment.getApplication()
        val file = File(ctx.cacheDir, "$pkg.apk").apply { parentFile?.mkdirs(); writeBytes(apk) }
        val info = PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            requestedPermissions = perms.map { "android.permission.$it" }.toTypedArray()
            if (service) services = arrayOf(ServiceInfo().apply { name = "$pkg.Worker"; packageName = pkg })
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                sourceDir = file.path
                publicSourceDir = file.path
            }
        }
        shadowOf(ctx.packageManager).installPackage(info)
        return info
    }

    fun installRisky(pkg: String = "com.test.smsthief", label: String = "短信管家", apk: ByteArray = byteArrayOf(1)) =
        install(pkg, label, RISKY, service = true, apk = apk)

    fun installPlain(pkg: String = "com.test.notes", label: String = "便签") = install(pkg, label, listOf("INTERNET"))
}

/** Runs the main looper until [done] holds; coroutines on IO and Default finish on their own threads. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** The app keeps its last scan and the Shizuku client its binder in statics, which outlive one test. */
fun resetStatics() {
    // The view-model factory keeps the first Application it saw; each test has a new one.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    com.evvoro.util.ScanStore.lastResults = emptyList()
    stubs.ShizukuStandIn.uninstall(RuntimeEnvironment.getApplication())
}

/** Starts MainActivity and shows the screen of bottom-bar item [tab]. */
fun openTab(tab: Int): com.evvoro.ui.MainActivity =
    org.robolectric.Robolectric.buildActivity(com.evvoro.ui.MainActivity::class.java).setup().get()
        .also { it.selectTab(tab); waitUntil { true } }

/** Idles the main looper for [ms], for work whose end nothing on screen shows. */
fun settle(ms: Long = 1000) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

/** Runs [block] and fails with what a coroutine handed to the main thread's uncaught-exception handler, as a device would crash. */
fun assertNoCrash(block: () -> Unit) {
    val thread = Thread.currentThread()
    val old = thread.uncaughtExceptionHandler
    val crashes = mutableListOf<Throwable>()
    thread.setUncaughtExceptionHandler { _, e -> crashes += e }
    try { block() } finally { thread.uncaughtExceptionHandler = old }
    crashes.firstOrNull()?.let { throw AssertionError("crashed", it) }
}

/** Holds each answer of [inner] until the test releases [gate], so it can act while a request is pending. */
class Gated(private val inner: okhttp3.mockwebserver.Dispatcher) : okhttp3.mockwebserver.Dispatcher() {
    val gate = java.util.concurrent.Semaphore(0)
    override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
        inner.dispatch(request).also { gate.tryAcquire(15, java.util.concurrent.TimeUnit.SECONDS) }
}

/** Detaches the shown screen, which destroys its view and keeps the fragment, runs [whileGone], then attaches it again. */
fun com.evvoro.ui.MainActivity.withViewDestroyed(whileGone: () -> Unit = {}) {
    val fm = supportFragmentManager
    val fragment = fm.findFragmentById(R.id.fragmentContainer)!!
    fm.beginTransaction().detach(fragment).commitNow()
    whileGone()
    fm.beginTransaction().attach(fragment).commitNow()
}
