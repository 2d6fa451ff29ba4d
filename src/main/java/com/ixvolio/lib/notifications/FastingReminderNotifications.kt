/*
 * Schedules one-shot alarms for the current fast's start and end, and turns each alarm into a
 * reminder notification when it fires. The alarms broadcast back to this same receiver; the title
 * text and a notification id travel in the intent extras. Request codes 1 and 2 keep the start and
 * end alarms apart, so each can be replaced or cancelled on its own. scheduleReminders cancels
 * both alarms first, so calling it again after the fast changes leaves only alarms that match the
 * stored data. The notification settings are checked again when an alarm fires, since they can
 * change after scheduling.
 */
package com.ixvolio.lib.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixvolio.app.R
import fasting.FastingRepository
import java.util.Date

class FastingReminderNotifications : BroadcastReceiver() {
    companion object {
        /**
         * Shared by channel creation and by the builder in onReceive; both must use the same id.
         */
        private val channelId: String = "fasting_reminder_channel"
        fun getChannelId() = channelId

        fun scheduleReminders(context: Context) {
            // Runs before the early returns, so turning notifications off or ending the fast also
            // removes alarms already pending.
            cancelReminder(context)

            val prefs = FastingRepository.getInstance(context)

            val fast = prefs.currentFast
            val allowed = prefs.config.allowNotifications

            // Each return below leaves no alarm set.
            if (!allowed) return
            if (fast == null) return
            if (fast.isEnded) return

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // fasting start reminder

            if (fast.start > Date()) {
                // A start time already in the past gets no reminder.
                val intent = Intent(context, FastingReminderNotifications::class.java)
                // 1 is both the notification id and the PendingIntent request code for the start
                // reminder.
                intent.putExtra("notificationId", 1)
                // The time text is formatted now, at scheduling, not when the alarm fires.
                intent.putExtra(
                    "title",
                    context.getString(R.string.fastingReminderStartText, formatTime(context, fast.start))
                )

                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
                // a rescheduled title overrides the old one.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // canScheduleExactAlarms only exists from API 31; without exact-alarm access the
                // inexact call lets the system delay delivery. Both variants still fire in Doze.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    alarmManager.canScheduleExactAlarms()
                ) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        fast.start.time,
                        pendingIntent
                    )
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        fast.start.time,
                        pendingIntent
                    )
                }
            }

            // fasting end reminder

            if (fast.finish != null && fast.finish > Date()) {
                // A null finish means no end reminder; an end time already past is skipped too.
                val intent = Intent(context, FastingReminderNotifications::class.java)
                intent.putExtra("notificationId", 2)
                intent.putExtra(
                    "title",
                    context.getString(R.string.fastingReminderFinishText, formatTime(context, fast.finish))
                )

                // Request code 2 keeps this alarm apart from the start alarm.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    2,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    alarmManager.canScheduleExactAlarms()
                ) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        fast.finish.time,
                        pendingIntent
                    )
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        fast.finish.time,
                        pendingIntent
                    )
                }
            }
        }

        fun cancelReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // request codes used by scheduleReminders for the start and end reminders
            for (requestCode in intArrayOf(1, 2)) {
                // Intent equality ignores extras, so this bare intent with the same component and
                // request code matches the one scheduled.
                val intent = Intent(context, FastingReminderNotifications::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // If no alarm was set for that request code, nothing is removed.
                alarmManager.cancel(pendingIntent)
            }
        }

        /**
         * Repeating this with the same id does not reset an importance the user has changed. Below
         * API 26 there are no channels and nothing is done.
         */
        fun createNotificationChannel(context: Context) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val notificationsImportance: Int = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(
                    getChannelId(),
                    context.getString(R.string.notificationChannelFastingReminder),
                    notificationsImportance
                )
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        private fun formatTime(context: Context, date: Date): String {
            // Follows the device's 12- or 24-hour setting.
            val sdf = android.text.format.DateFormat.getTimeFormat(context)
            return sdf.format(date)
        }
    }

    /**
     * Checks run in order: the app's own switch, the system permission, then the channel; any
     * failure drops the reminder silently.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = FastingRepository.getInstance(context)
        val allowed = prefs.config.allowNotifications
        if (!allowed) return

        val notificationManager = NotificationManagerCompat.from(context)
        val permissionCheck = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        )
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // A channel the user switched off, or one not created yet, suppresses the reminder.
        val channelEnabled = NotificationSupport.isChannelEnabled(context, getChannelId())
        if (!channelEnabled) return

        val packageName = context.packageName
        // Tapping the reminder opens the app's launcher activity.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Missing extras fall back to id 0 and a fixed title.
        val notificationId = intent.getIntExtra("notificationId", 0)
        val title: String = intent.getStringExtra("title")
            ?: "Easy Fast"

        val notification = NotificationCompat.Builder(context, getChannelId())
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()

        // The same id replaces an earlier reminder of the same kind instead of adding a second
        // one.
        notificationManager.notify(notificationId, notification)
    }
}
