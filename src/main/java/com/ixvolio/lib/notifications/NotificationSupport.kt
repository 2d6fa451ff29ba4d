/*
 * Two static checks shared by the activity and the receivers: whether the app may post
 * notifications and whether a channel is switched on. Each returns true on versions without that
 * control: the runtime permission from API 33, channels from API 26.
 */
package com.ixvolio.lib.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

abstract class NotificationSupport {

    companion object {
        fun areNotificationsEnabled(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            } else true
        }

        fun isChannelEnabled(context: Context, channelId: String): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = manager.getNotificationChannel(channelId)
                // A channel not created yet counts as disabled, so callers must create channels
                // before posting.
                channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
            } else true // Pre-Oreo channels are always enabled
        }
    }
}
