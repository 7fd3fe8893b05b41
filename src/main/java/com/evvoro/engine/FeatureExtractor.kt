/*
 * Turns one installed app's PackageManager data into model inputs and display facts. extract
 * builds two 0/1 float vectors, one over FeatureDefs.PERMISSIONS and one over
 * FeatureDefs.COMPONENT_FEATURES, each filled in list order. trustInfo classifies the installer
 * package against a fixed map, and metaInfo reuses its label and adds a short signing-certificate
 * hash and the first install time. dangerousPermissions and dangerousFromVec filter through the
 * same DANGEROUS set, one from the live package and one from a vector produced by extract. Each
 * PackageManager lookup is wrapped so that a failure yields empty, zero or placeholder values
 * instead of an exception.
 */
package com.evvoro.engine

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object FeatureExtractor {

    /**
     * Keys are installer package names as getInstallerPackageName returns them, and values are
     * display labels, with several keys sharing one label. trustInfo uses key membership for
     * installerKnown and the value as the label.
     */
    val TRUSTED_INSTALLERS = mapOf(
        "com.android.vending" to "Google Play",
        "com.android.vending.hats" to "Google Play",
        "com.google.android.feedback" to "Google Play",
        "com.huawei.appmarket" to "华为应用市场",
        "com.xiaomi.market" to "小米应用商店",
        "com.oppo.market" to "OPPO 软件商店",
        "com.heytap.market" to "OPPO 软件商店",
        "com.bbk.appstore" to "vivo 应用商店",
        "com.meizu.mstore" to "魅族应用商店",
        "com.tencent.android.qqdownloader" to "应用宝",
        "com.qihoo.appstore" to "360 手机助手",
        "com.wandoujia.phoenix2" to "豌豆荚",
        "com.sec.android.app.samsungapps" to "三星应用商店"
    )

    /**
     * Returns (permVec, compVec). If getPackageInfo fails, pkg is null, the permission set is
     * empty and every component flag is false, so only the features read from app.flags,
     * targetSdkVersion and nativeLibraryDir can still be 1.
     */
    fun extract(app: ApplicationInfo, pm: PackageManager): Pair<FloatArray, FloatArray> {
        // Without these flags, requestedPermissions and the component arrays come back null, and
        // every feature derived from them would read 0.
        val flags = PackageManager.GET_PERMISSIONS or
                PackageManager.GET_SERVICES or
                PackageManager.GET_RECEIVERS or
                PackageManager.GET_PROVIDERS or
                PackageManager.GET_ACTIVITIES

        val pkg = try {
            pm.getPackageInfo(app.packageName, flags)
        } catch (e: Exception) {
            null
        }

        // The slot sizes are FeatureDefs.PERMISSION_COUNT and COMPONENT_FEATURE_COUNT. PERMISSIONS
        // and COMPONENT_FEATURES must not be longer than these, or the index writes below throw.
        // Slot i always matches list entry i.
        val permVec = FloatArray(FeatureDefs.PERMISSION_COUNT)
        // Stripping the prefix lets names match the short forms in FeatureDefs.PERMISSIONS, so
        // "android.permission.CAMERA" becomes "CAMERA". Permissions from other namespaces keep
        // their full name, and the set collapses duplicates.
        val permSet = pkg?.requestedPermissions
            ?.map { it.removePrefix("android.permission.") }
            ?.toSet()
            .orEmpty()
        // Entries that are not requested keep the FloatArray default of 0f.
        FeatureDefs.PERMISSIONS.forEachIndexed { i, p ->
            if (permSet.contains(p)) permVec[i] = 1f
        }

        // Local helpers that close over permSet and are used by all the permission-based features
        // below.
        fun has(p: String) = permSet.contains(p)
        fun hasAny(list: List<String>) = list.any { permSet.contains(it) }

        // The comparison with true maps a null, from a failed lookup or an absent array, to false.
        val hasService = pkg?.services?.isNotEmpty() == true
        val hasReceiver = pkg?.receivers?.isNotEmpty() == true
        val hasProvider = pkg?.providers?.isNotEmpty() == true
        val hasActivity = pkg?.activities?.isNotEmpty() == true
        // Only activities, services and receivers are checked here; providers do not affect this
        // flag.
        val exported = listOf(pkg?.activities, pkg?.services, pkg?.receivers)
            .any { it?.any { ci -> ci.exported } == true }

        val boot = has("RECEIVE_BOOT_COMPLETED")
        // smsRcv and usesSMS test the same four permissions, so the two always hold the same
        // value.
        val smsRcv = hasAny(listOf("SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_MMS"))
        // Broadcast-based features are approximated from the declared manifest components
        val pkgAdded = hasReceiver
        val pkgReplaced = hasReceiver
        val newCall = has("PROCESS_OUTGOING_CALLS")
        val usesLocation = hasAny(listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION"))
        val usesSMS = hasAny(listOf("SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_MMS"))
        val usesContacts = hasAny(listOf("READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS"))
        val usesPhone = hasAny(listOf("READ_PHONE_STATE", "CALL_PHONE", "READ_CALL_LOG", "PROCESS_OUTGOING_CALLS", "READ_PHONE_NUMBERS"))
        val usesStorage = hasAny(listOf("READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO"))
        val usesBluetooth = hasAny(listOf("BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "NEARBY_WIFI_DEVICES"))

        // Matches the full permission a service requires callers to hold, not anything the app
        // requests, so a bare request for the permission does not set it.
        val notificationListener = pkg?.services?.any { it.permission == "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE" } == true
        val vpnService = pkg?.services?.any { it.permission == "android.permission.BIND_VPN_SERVICE" } == true

        // True only when nativeLibraryDir is non-null, exists and lists at least one entry.
        // File.list() returns null for a non-directory or on an I/O error, which gives false.
        val nativeLibs = try {
            val dir = app.nativeLibraryDir
            dir != null && File(dir).let { it.exists() && it.list()?.isNotEmpty() == true }
        } catch (_: Exception) { false }

        // Keys must match the strings in FeatureDefs.COMPONENT_FEATURES exactly. A listed name
        // missing from this map reads as 0f without any error. usesCleartext is true when
        // targetSdkVersion is below 28.
        val compMap = mapOf(
            "hasService" to hasService,
            "hasReceiver" to hasReceiver,
            "hasProvider" to hasProvider,
            "hasExportedComponent" to exported,
            "bootCompleted" to boot,
            "smsReceived" to smsRcv,
            "packageAdded" to pkgAdded,
            "myPackageReplaced" to pkgReplaced,
            "newOutgoingCall" to newCall,
            "foregroundService" to (hasService && has("FOREGROUND_SERVICE")),
            "fgsDataSync" to (hasService && has("FOREGROUND_SERVICE")),
            "fgsMediaPlayback" to (hasService && has("FOREGROUND_SERVICE")),
            "fgsLocation" to (hasService && usesLocation),
            "fgsSpecialUse" to (hasService && has("FOREGROUND_SERVICE") && usesSMS),
            "usesInternet" to has("INTERNET"),
            "usesCleartext" to (app.targetSdkVersion < 28),
            "allowBackup" to ((app.flags and ApplicationInfo.FLAG_ALLOW_BACKUP) != 0),
            "debuggable" to ((app.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0),
            "requestLegacyExtStorage" to false,
            "nativeLibs" to nativeLibs,
            "systemApp" to ((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0),
            "hasLauncherActivity" to hasActivity,
            "usesCamera" to has("CAMERA"),
            "usesLocation" to usesLocation,
            "usesMicrophone" to has("RECORD_AUDIO"),
            "usesContacts" to usesContacts,
            "usesSMS" to usesSMS,
            "usesPhone" to usesPhone,
            "usesStorage" to usesStorage,
            "usesBluetooth" to usesBluetooth,
            "accessibilityService" to has("BIND_ACCESSIBILITY_SERVICE"),
            "deviceAdmin" to has("BIND_DEVICE_ADMIN"),
            "notificationListener" to notificationListener,
            "vpnService" to vpnService
        )

        // Slot order follows COMPONENT_FEATURES, not the order of compMap.
        val compVec = FloatArray(FeatureDefs.COMPONENT_FEATURE_COUNT)
        FeatureDefs.COMPONENT_FEATURES.forEachIndexed { i, name ->
            compVec[i] = if (compMap[name] == true) 1f else 0f
        }

        return permVec to compVec
    }

    /**
     * installerKnown is true only when the installer is a key of TRUSTED_INSTALLERS, and pkg
     * defaults to "" when it is not given.
     */
    data class TrustInfo(
        val installerKnown: Boolean,
        val isSystem: Boolean,
        val installerLabel: String,
        val pkg: String = ""
    )

    /**
     * A failed installer query becomes null through runCatching. The label is resolved in order:
     * null gives a fixed unknown-source label, a map key gives its mapped label, the two platform
     * installer packages give a system-installer label, and anything else gives the raw package
     * name. For example, "com.android.packageinstaller" yields known=false with the
     * system-installer label.
     */
    fun trustInfo(app: ApplicationInfo, pm: PackageManager): TrustInfo {
        val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val installer = runCatching {
            pm.getInstallerPackageName(app.packageName)
        }.getOrNull()
        val known = installer != null && TRUSTED_INSTALLERS.containsKey(installer)
        val label = when {
            installer == null -> "未知来源"
            TRUSTED_INSTALLERS.containsKey(installer) -> TRUSTED_INSTALLERS[installer]!!
            installer == "com.android.packageinstaller" || installer == "com.google.android.packageinstaller" ->
                "系统安装器"
            else -> installer
        }
        return TrustInfo(installerKnown = known, isSystem = isSystem, installerLabel = label, pkg = app.packageName)
    }

    /**
     * On P and later it requests GET_SIGNING_CERTIFICATES and takes the first apkContentsSigners
     * entry, falling back to the signing history; older releases read the deprecated signatures.
     * The signer text is "SHA1 " plus the first 8 hex digits of the certificate's SHA-1,
     * uppercased, so a digest starting "3a9f01bc" gives "SHA1 3A9F01BC". No certificate or any
     * failure gives a fixed unknown-signature label. firstInstall falls back to 0L.
     */
    fun metaInfo(app: ApplicationInfo, pm: PackageManager): MetaInfo {
        val installer = trustInfo(app, pm).installerLabel
        val signer = runCatching {
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
            }
            val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pkg.signingInfo?.apkContentsSigners?.firstOrNull()
                    ?: pkg.signingInfo?.signingCertificateHistory?.firstOrNull()
            else @Suppress("DEPRECATION") pkg.signatures?.firstOrNull()
            if (sig != null) "SHA1 " + sha1(sig.toByteArray()).take(8).uppercase() else "未知签名"
        }.getOrDefault("未知签名")
        val firstInstall = runCatching {
            pm.getPackageInfo(app.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
        return MetaInfo(installer = installer, signer = signer, firstInstall = firstInstall)
    }

    data class MetaInfo(
        val installer: String,
        val signer: String,
        val firstInstall: Long
    )

    /**
     * Formats each digest byte as two lowercase hex digits, so the 20-byte SHA-1 becomes 40
     * characters.
     */
    private fun sha1(bytes: ByteArray): String = try {
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { "" }

    /**
     * Short names in the same prefix-stripped form that extract and dangerousPermissions produce.
     */
    private val DANGEROUS = setOf(
        "SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_MMS",
        "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS",
        "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION",
        "READ_PHONE_STATE", "READ_CALL_LOG", "WRITE_CALL_LOG",
        "CALL_PHONE", "PROCESS_OUTGOING_CALLS", "READ_PHONE_NUMBERS",
        "RECORD_AUDIO", "CAMERA", "BODY_SENSORS",
        "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
        "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
        "BLUETOOTH_SCAN",
        "RECEIVE_BOOT_COMPLETED",
        "SYSTEM_ALERT_WINDOW", "REQUEST_INSTALL_PACKAGES",
        "BIND_ACCESSIBILITY_SERVICE", "BIND_DEVICE_ADMIN",
        "READ_LOGS",
        "INSTALL_PACKAGES",
        "DELETE_PACKAGES",
        "READ_FRAME_BUFFER",
        "DISABLE_KEYGUARD",
        "GET_TASKS",
        "RESTART_PACKAGES",
        "PACKAGE_USAGE_STATS"
    )

    /**
     * Returns requested permissions in manifest order, prefix-stripped, keeping only those in
     * DANGEROUS. A lookup failure or a package with no requested permissions gives an empty list.
     */
    fun dangerousPermissions(packageManager: PackageManager, packageName: String): List<String> {
        return try {
            val pkg = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            pkg.requestedPermissions?.map { it.removePrefix("android.permission.") }?.filter { it in DANGEROUS }
                ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Reads permVec by index aligned with FeatureDefs.PERMISSIONS, so the vector must be at least
     * that long. The 0.5 threshold treats extract's 1f as set. The result follows PERMISSIONS
     * order and can name only permissions that appear in that list.
     */
    fun dangerousFromVec(permVec: FloatArray): List<String> {
        return FeatureDefs.PERMISSIONS.filterIndexed { i, p ->
            permVec[i] > 0.5f && p in DANGEROUS
        }
    }

    data class PackageFacts(
        val versionName: String,
        val versionCode: Long,
        val targetSdk: Int,
        val uid: Int,
        val debuggable: Boolean,
        val allowBackup: Boolean,
        val serviceCount: Int,
        val receiverCount: Int,
        val activityCount: Int
    )

    /**
     * On lookup failure, versionName is "-" and the version code and all three counts are 0.
     * targetSdk, uid and the debug and backup flags still come straight from ApplicationInfo. The
     * version code uses longVersionCode on P and later, and otherwise widens the deprecated int.
     */
    fun packageFacts(app: ApplicationInfo, pm: PackageManager): PackageFacts {
        val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or
                PackageManager.GET_SERVICES
        val pkg = runCatching { pm.getPackageInfo(app.packageName, flags) }.getOrNull()
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pkg?.longVersionCode ?: 0L
        else @Suppress("DEPRECATION") (pkg?.versionCode?.toLong() ?: 0L)
        return PackageFacts(
            versionName = pkg?.versionName ?: "-",
            versionCode = versionCode,
            targetSdk = app.targetSdkVersion,
            uid = app.uid,
            debuggable = (app.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            allowBackup = (app.flags and ApplicationInfo.FLAG_ALLOW_BACKUP) != 0,
            serviceCount = pkg?.services?.size ?: 0,
            receiverCount = pkg?.receivers?.size ?: 0,
            activityCount = pkg?.activities?.size ?: 0
        )
    }
}
