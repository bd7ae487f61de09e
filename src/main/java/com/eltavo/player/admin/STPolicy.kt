package com.eltavo.player.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** Device-owner checks and grants through DevicePolicyManager. */
class STPolicy(private val context: Context) {
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    /** Grants [permission] to this app as its own admin; false when refused. */
    fun grantSelfPermission(permission: String): Boolean = dpm.setPermissionGrantState(
        ComponentName(context, AdminReceiver::class.java), context.packageName, permission,
        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
    )
}
