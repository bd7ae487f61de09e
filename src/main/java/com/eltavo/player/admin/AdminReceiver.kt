package com.eltavo.player.admin

import android.app.admin.DeviceAdminReceiver

/** The app's admin component, which device-owner calls name. */
class AdminReceiver : DeviceAdminReceiver()
