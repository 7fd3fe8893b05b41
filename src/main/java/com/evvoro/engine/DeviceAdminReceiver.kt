package com.evvoro.engine

/** 设备管理员组件（QuarantineManager 的激活目标），策略见 xml/device_admin。 */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
