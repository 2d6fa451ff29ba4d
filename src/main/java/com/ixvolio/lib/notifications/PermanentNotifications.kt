/*
 * Keeps an ongoing notification, id 4, that shows the current plan and fast, and posts it again
 * every minute. refresh builds and posts it, then sets an alarm that broadcasts to this receiver
 * at the next minute boundary; onReceive calls refresh again, so the updates continue as a loop.
 * Only the posting path sets the next alarm, so any early return in refresh ends the loop until
 * something calls refresh again. Turning off notifications or the bar setting cancels both the
 * alarm and the notification. Dismissing the notification also broadcasts here, which posts it
 * again.
 */
package com.ixvolio.lib.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixvolio.app.R
import app.fasting.Fast
import app.fasting.FastStatus
import fasting.FastingRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PermanentNotifications : BroadcastReceiver() {
    companion object {
        fun refresh(context: Context) {

            val prefs = FastingRepository.getInstance(context)
            val config = prefs.config
            val allowed = config.allowNotifications
            val allowedBarNotification = config.showBarNotification

            // Either switch off removes the pending alarm and the shown notification, so the
            // change takes effect at once.
            if (!allowed || !allowedBarNotification) {
                cancelUpdate(context)
                NotificationManagerCompat.from(context)
                    .cancel(4)
                return
            }

            val notificationManager = NotificationManagerCompat.from(context)

            val plan = prefs.currentPlan
            val fast = prefs.currentFast

            // The permission check only applies from API 33. Returning here sets no alarm, so the
            // minute updates stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission not granted
                return
            }

            val channelEnabled = NotificationSupport.isChannelEnabled(
                context,
                "fasting_permanent_channel"
            )
            if (!channelEnabled) return

            // Notifying with the same id replaces the content in place.
            notificationManager.notify(4, buildNotification(context, plan.name, fast))
            // Uses the default immediate = false, so the next update lands on the next minute
            // boundary.
            scheduleUpdate(context)
        }

        private fun buildNotification(context: Context, planName: String, fast: Fast?): Notification {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val contentIntent = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The action makes this intent differ from the alarm intent, but onReceive does not
            // read it and refreshes either way.
            val deleteIntent = Intent(context, PermanentNotifications::class.java).apply {
                action = "com.ixvolio.ACTION_NOTIFICATION_DISMISSED"
            }

            val deleteIntentRecreate = PendingIntent.getBroadcast(
                context,
                0,
                deleteIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val remoteView = RemoteViews(context.packageName, R.layout.persistent_fasting_notification)
            remoteView.setTextViewText(R.id.textView, planName)
            // titleFor yields an Int, which is passed to the TextView's setText method.
            remoteView.setInt(R.id.testNextText, "setText", Fast.titleFor(fast))
            remoteView.setImageViewResource(R.id.testMainActivityIcon, Fast.iconFor(fast))

            if (Fast.isActiveAt(fast)) {
                remoteView.setViewVisibility(R.id.timerPlace, View.VISIBLE)
                // The chronometer counts up from a base in elapsedRealtime; subtracting the fast's
                // elapsed time makes it show that time. A fast started 90 minutes ago gives base =
                // now − 5,400,000 and a display of 1:30:00; a null fast gives 0:00. It ticks on
                // its own between the minute updates.
                val baseTime = SystemClock.elapsedRealtime() - (fast?.millisSince() ?: 0L)
                remoteView.setChronometer(R.id.timerPlace, baseTime, null, true)
                remoteView.setViewVisibility(R.id.testFastProgress, View.VISIBLE)
                if (fast != null) {
                    remoteView.setImageViewBitmap(R.id.testFastProgress, fast.renderIcon())
                }
                // INVISIBLE keeps the view's space in the layout, unlike GONE.
                remoteView.setViewVisibility(R.id.descriptionText, View.INVISIBLE)
            } else {
                remoteView.setViewVisibility(R.id.timerPlace, View.INVISIBLE)
                remoteView.setViewVisibility(R.id.testFastProgress, View.INVISIBLE)
                // Only an upcoming fast shows its start time, with the arrow as prefix.
                if (fast != null && fast.statusAt() == FastStatus.UPCOMING) {
                    remoteView.setViewVisibility(R.id.descriptionText, View.VISIBLE)
                    remoteView.setTextViewText(R.id.descriptionText, formatStatusText(context, fast.start, "➤"))
                } else {
                    remoteView.setViewVisibility(R.id.descriptionText, View.INVISIBLE)
                }
            }

            // The channel id must match the one made in createNotificationChannel.
            val builder = NotificationCompat.Builder(context, "fasting_permanent_channel")
                .setSmallIcon(R.drawable.icon)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setDeleteIntent(deleteIntentRecreate)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

            return builder.build()
        }

        // Re-posts the notification now when immediate, else at the start of the next minute
        fun scheduleUpdate(context: Context, immediate: Boolean = false) {
            val prefs = FastingRepository.getInstance(context)
            val allowed = prefs.config.allowNotifications
            // Cleared first, so at most one update alarm is pending.
            cancelUpdate(context)

            // Only the app-wide switch is checked here; refresh checks the bar setting.
            if (!allowed) {
                NotificationManagerCompat.from(context)
                    .cancel(4)
                return
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, PermanentNotifications::class.java)

            // Request code 4 and the plain intent must match cancelUpdate so that it can find this
            // alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                4,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // align to next minute
            val now = System.currentTimeMillis()

            val triggerAt = if (immediate) {
                now
            } else {
                val oneMinuteMillis = 60_000L
                // Moves to the next whole minute: now = 125,000 gives 125,000 % 60,000 = 5,000, so
                // the alarm is at 125,000 + 55,000 = 180,000. At exactly 120,000 it adds a full
                // 60,000, never zero.
                now + (oneMinuteMillis - (now % oneMinuteMillis))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                alarmManager.canScheduleExactAlarms()
            ) {
                // RTC, unlike RTC_WAKEUP, does not wake a sleeping device; the update comes when
                // it next wakes.
                alarmManager.setExact(AlarmManager.RTC, triggerAt, pendingIntent)
            } else {
                alarmManager.set(AlarmManager.RTC, triggerAt, pendingIntent)
            }
        }

        private fun cancelUpdate(context: Context) {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, PermanentNotifications::class.java)

            // This matches the update alarm, but not the delete intent, whose action and request
            // code differ.
            val pending = PendingIntent.getBroadcast(
                context,
                4,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            alarmManager.cancel(pending)
        }

        fun createNotificationChannel(context: Context) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val importance: Int =
                    NotificationManager.IMPORTANCE_DEFAULT

                // Sound, light and vibration are turned off so the minute updates stay quiet;
                // these settings are fixed when the channel is first created.
                val channel = NotificationChannel("fasting_permanent_channel", context.getString(R.string.notificationChannelFastingActiveFast), importance)
                channel.setSound(null, null)
                channel.enableLights(false)
                channel.enableVibration(false)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        private fun formatStatusText(context: Context, date: Date, prefix: String): String {
            // The skeleton is reordered and punctuated to suit the locale.
            val pattern = android.text.format.DateFormat.getBestDateTimePattern(
                Locale.getDefault(),
                "EEE dd MMM"
            )
            val dateFormat: SimpleDateFormat = SimpleDateFormat(
                pattern,
                Locale.getDefault()
            )
            val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
            val now = Date()

            val statusText = StringBuilder()
            // The deprecated Date getters compare year, month and day in the default time zone. On
            // the same day the text is the prefix and the time, such as "➤ 14:30". Otherwise the
            // weekday, day and month come first, followed by a period.
            if (date.year == now.year && date.month == now.month && date.date == now.date) {
                statusText.append(prefix)
                statusText.append(' ')
            } else {
                statusText.append(prefix)
                statusText.append(' ')
                statusText.append(dateFormat.format(date))
                statusText.append(". ")
            }
            statusText.append(timeFormat.format(date))

            return statusText.toString()
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        // Both the minute alarm and the dismissal broadcast land here; the action is not checked.
        refresh(context)
    }
}
