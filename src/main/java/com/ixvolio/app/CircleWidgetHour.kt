/*
 * Shows the whole hours elapsed in the active fast from FastingRepository, or a status icon
 * otherwise, and refreshes itself each minute with a self-renewing alarm. onEnabled arms the first
 * alarm. Each alarm broadcast reaches onReceive, which redraws all instances through onUpdate and
 * arms the next alarm. onDisabled cancels the pending alarm, which works because it builds the
 * same PendingIntent as scheduleNextUpdate.
 */
package com.ixvolio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.fasting.Fast
import fasting.FastingRepository

class CircleWidgetHour : AppWidgetProvider() {
  private val widgetTitle : String = "Fasting Widget"

  /**
   * Setting the same PendingIntent again replaces any alarm still pending, so only one is queued.
   */
  private fun scheduleNextUpdate(ctx: Context) {
    val mgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(ctx, CircleWidgetHour::class.java).apply {
      action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    }
    val pending = PendingIntent.getBroadcast(
      ctx,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // 计算下一个分钟整点
    val now = System.currentTimeMillis()
    // Example: now = 125_500 is 5_500 past the minute, so the alarm fires at 180_000; a time
    // exactly on a boundary adds a full minute.
    val nextMinute = now + (60_000 - (now % 60_000))

    // Below Android 12, or without exact-alarm permission, set lets the system deliver late; RTC
    // does not wake a sleeping device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mgr.canScheduleExactAlarms()) {
      mgr.setExact(AlarmManager.RTC, nextMinute, pending)
    } else {
      mgr.set(AlarmManager.RTC, nextMinute, pending)
    }
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, CircleWidgetHour::class.java).apply {
      action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    }
    val pending = PendingIntent.getBroadcast(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    mgr.cancel(pending)
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    scheduleNextUpdate(context)
  }

  override fun onReceive(context: Context, intent: Intent?) {
    super.onReceive(context, intent)
    // The alarm intent has no widget id extra, so super.onReceive skips onUpdate for it and the
    // ids are looked up here.
    if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
      val mgr = AppWidgetManager.getInstance(context)
      val ids = mgr.getAppWidgetIds(ComponentName(context, CircleWidgetHour::class.java))
      onUpdate(context, mgr, ids)
      scheduleNextUpdate(context)
    }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val repository = FastingRepository.getInstance(context)
    val fast = repository.currentFast
    for (appWidgetId in appWidgetIds) {
      // Each update sends a fresh RemoteViews, so both branches set the visibility of every view.
      val views = RemoteViews(context.packageName, R.layout.circle_widget_hour)
      if (Fast.isActiveAt(fast)) {
        views.setViewVisibility(R.id.icon, View.INVISIBLE)
        // Integer division truncates, so 5_400_000 ms shows as 1h; fast!! runs only after
        // Fast.isActiveAt returned true.
        val hours = (fast!!.millisSince() / (60L * 60L * 1000L)).toInt()
        views.setTextViewText(R.id.hours, "${hours}h")
        views.setViewVisibility(R.id.hours, View.VISIBLE)

        views.setImageViewBitmap(R.id.left_angle, fast.renderIcon())
        views.setViewVisibility(R.id.left_angle, View.VISIBLE)
      } else {
        views.setImageViewResource(R.id.icon, Fast.iconFor(fast))
        views.setViewVisibility(R.id.icon, View.VISIBLE)
        views.setViewVisibility(R.id.hours, View.INVISIBLE)
        views.setViewVisibility(R.id.left_angle, View.INVISIBLE)
      }

      // Clicking the widget opens the app.
      val openPendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      );

      views.setOnClickPendingIntent(R.id.circle_widget_hour_container, openPendingIntent);
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }
}
