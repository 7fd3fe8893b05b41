/*
 * Holds two fixed, ordered name lists: one of 64 Android permission short names and one of 34
 * component or manifest flag names, each paired with a constant count. Both lists are read-only
 * values created once with the object. Nothing here reads an APK or computes features. Each count
 * is a literal rather than being taken from its list's size.
 */
package com.evvoro.engine

/**
 * APK feature-dimension definitions.
 */
object FeatureDefs {

    /** Permission dimension */
    val PERMISSIONS: List<String> = listOf(
        "READ_CALENDAR", "WRITE_CALENDAR",
        "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS", "ACCESS_FINE_LOCATION",
        "ACCESS_COARSE_LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE", "READ_PHONE_NUMBERS",
        "CALL_PHONE", "ANSWER_PHONE_CALLS", "READ_CALL_LOG", "WRITE_CALL_LOG", "ADD_VOICEMAIL",
        "USE_SIP", "PROCESS_OUTGOING_CALLS", "BODY_SENSORS", "SEND_SMS", "RECEIVE_SMS", "READ_SMS",
        "RECEIVE_WAP_PUSH", "RECEIVE_MMS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
        "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "NEARBY_WIFI_DEVICES",
        "POST_NOTIFICATIONS", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
        "ACCESS_BACKGROUND_LOCATION", "INTERNET", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE",
        "WAKE_LOCK", "RECEIVE_BOOT_COMPLETED", "FOREGROUND_SERVICE", "SYSTEM_ALERT_WINDOW",
        "REQUEST_INSTALL_PACKAGES", "PACKAGE_USAGE_STATS", "READ_SYNC_SETTINGS", "WRITE_SYNC_SETTINGS",
        "AUTHENTICATE_ACCOUNTS", "MANAGE_ACCOUNTS", "USE_CREDENTIALS", "BIND_ACCESSIBILITY_SERVICE",
        "BIND_DEVICE_ADMIN", "READ_LOGS", "MOUNT_UNMOUNT_FILESYSTEMS", "KILL_BACKGROUND_PROCESSES",
        "SET_WALLPAPER", "VIBRATE", "READ_FRAME_BUFFER", "DISABLE_KEYGUARD", "EXPAND_STATUS_BAR",
        "INSTALL_PACKAGES", "DELETE_PACKAGES", "CLEAR_APP_CACHE", "GET_TASKS", "RESTART_PACKAGES",
    )
    /**
     * Equals PERMISSIONS.size, which is 64 entries today. A const is not linked to the list, so
     * adding or removing a permission name means changing this number in the same edit.
     */
    const val PERMISSION_COUNT = 64

    /** Component dimension */
    val COMPONENT_FEATURES: List<String> = listOf(
        "hasService", "hasReceiver", "hasProvider", "hasExportedComponent",
        "bootCompleted", "smsReceived", "packageAdded", "myPackageReplaced", "newOutgoingCall",
        "foregroundService", "fgsDataSync", "fgsMediaPlayback", "fgsLocation",
        "fgsSpecialUse", "usesInternet", "usesCleartext", "allowBackup", "debuggable",
        "requestLegacyExtStorage", "nativeLibs", "systemApp", "hasLauncherActivity", "usesCamera", "usesLocation",
        "usesMicrophone", "usesContacts", "usesSMS", "usesPhone", "usesStorage",
        "usesBluetooth", "accessibilityService", "deviceAdmin",
        "notificationListener", "vpnService",
    )
    /**
     * Must likewise track COMPONENT_FEATURES.size, currently 34. A Kotlin const cannot be computed
     * from a list, so the two are kept in step by hand.
     */
    const val COMPONENT_FEATURE_COUNT = 34
}
