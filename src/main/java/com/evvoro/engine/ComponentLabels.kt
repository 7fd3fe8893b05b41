package com.evvoro.engine

/** FeatureDefs.COMPONENT_FEATURES 各项的可读名称，供详情页列出命中的组件特征。 */
private val COMPONENT_LABELS = mapOf(
    "hasService" to "后台服务", "hasReceiver" to "广播接收器", "hasProvider" to "内容提供者",
    "hasExportedComponent" to "导出组件", "bootCompleted" to "开机自启", "smsReceived" to "短信监听",
    "packageAdded" to "应用安装监听", "myPackageReplaced" to "自身更新监听", "newOutgoingCall" to "去电监听",
    "foregroundService" to "前台服务", "fgsDataSync" to "前台数据同步", "fgsMediaPlayback" to "前台媒体播放",
    "fgsLocation" to "前台定位", "fgsSpecialUse" to "前台特殊用途", "usesInternet" to "联网",
    "usesCleartext" to "明文流量", "allowBackup" to "允许备份", "debuggable" to "可调试",
    "requestLegacyExtStorage" to "旧版存储访问", "nativeLibs" to "原生库", "systemApp" to "系统应用",
    "hasLauncherActivity" to "桌面图标", "usesCamera" to "相机", "usesLocation" to "定位",
    "usesMicrophone" to "麦克风", "usesContacts" to "通讯录", "usesSMS" to "短信", "usesPhone" to "电话",
    "usesStorage" to "存储", "usesBluetooth" to "蓝牙", "accessibilityService" to "无障碍服务",
    "deviceAdmin" to "设备管理器", "notificationListener" to "通知监听", "vpnService" to "VPN 服务",
)

/** Unknown keys are shown as they are. */
fun componentLabel(key: String): String = COMPONENT_LABELS[key] ?: key
