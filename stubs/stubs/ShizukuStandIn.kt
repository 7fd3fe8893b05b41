/*
 * Stand-in for the Shizuku server app (a privileged service on a device; none exists here).
 * It plays the server side that the real client library dev.rikka.shizuku:api talks to: hands its
 * binder to the app, answers version / uid / permission calls, grants permission when the app asks,
 * and on addUserService creates the named user service in this process (Robolectric gives it a real
 * Context) and connects its binder. Members the app never calls refuse.
 */
package stubs

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Robolectric
import rikka.shizuku.Shizuku

class ShizukuStandIn private constructor() : IShizukuService.Stub() {

    /** Whether the app holds the Shizuku permission; granted by requestPermission. */
    @Volatile var granted = false
    private var application: IShizukuApplication? = null

    override fun getVersion() = 13
    override fun getUid() = 2000 // the shell user, as Shizuku started through adb
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(app: IShizukuApplication, args: Bundle?) {
        application = app
        app.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-uid", uid)
            putInt("shizuku:attach-reply-version", version)
            putInt("shizuku:attach-reply-patch-version", 0)
            putString("shizuku:attach-reply-secontext", seLinuxContext)
            putBoolean("shizuku:attach-reply-permission-granted", granted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    override fun requestPermission(requestCode: Int) {
        granted = true
        application?.dispatchRequestPermissionResult(requestCode,
            Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", true) })
    }

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        if (!granted) throw SecurityException("Shizuku permission not granted")
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>("shizuku:user-service-arg-component")!!
        val service = Robolectric.setupService(Class.forName(component.className).asSubclass(Service::class.java))
        conn.connected(service.onBind(Intent().setComponent(component)))
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection, options: Bundle) = 0

    override fun checkPermission(permission: String?): Int = refuse()
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess = refuse()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = refuse()
    override fun setSystemProperty(name: String?, value: String?): Unit = refuse()
    override fun exit(): Unit = refuse()
    override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = refuse()
    override fun dispatchPackageChanged(intent: Intent?): Unit = refuse()
    override fun isHidden(uid: Int): Boolean = refuse()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?): Unit = refuse()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = refuse()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = refuse()

    private fun refuse(): Nothing = throw UnsupportedOperationException("not offered by the Shizuku stand-in")

    companion object {
        /** Starts the stand-in and hands its binder to the app, as the server does once it runs. */
        fun install(context: Context): ShizukuStandIn =
            ShizukuStandIn().also { Shizuku.onBinderReceived(it, context.packageName) }

        /** Takes the binder away again: the app then sees no Shizuku. */
        fun uninstall(context: Context) = Shizuku.onBinderReceived(null, context.packageName)
    }
}
