/*
 * Shows a stage icon for the current fast from FastingRepository, overlaid with a rendered bitmap
 * while the fast is active, and refreshes each minute through a self-renewing alarm. onEnabled
 * arms the first alarm at the next minute boundary. Each alarm broadcast enters onReceive, which
 * redraws every instance via onUpdate and arms the next alarm. onDisabled cancels it by rebuilding
 * the same PendingIntent.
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

class CircleWidgetStage : AppWidgetProvider() {
  private val widgetTitle : String = "Fasting Widget"

  /**
   * Rescheduling with an identical PendingIntent replaces the pending alarm, keeping only one in
   * the queue.
   */
  private fun scheduleNextUpdate(ctx: Context) {
    val mgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(ctx, CircleWidgetStage::class.java).apply {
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
    // Example: now = 61_000 is 1_000 past a minute, so the target is 61_000 + 59_000 = 120_000.
    val nextMinute = now + (60_000 - (now % 60_000))

    // Timing is exact only on Android 12+ with permission; otherwise set may be deferred, and RTC
    // does not wake the device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mgr.canScheduleExactAlarms()) {
      mgr.setExact(AlarmManager.RTC, nextMinute, pending)
    } else {
      mgr.set(AlarmManager.RTC, nextMinute, pending)
    }
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, CircleWidgetStage::class.java).apply {
      action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    }
    val pending = PendingIntent.getBroadcast(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // The alarm is found because component, action and request code match those in
    // scheduleNextUpdate.
    mgr.cancel(pending)
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    scheduleNextUpdate(context)
  }

  override fun onReceive(context: Context, intent: Intent?) {
    super.onReceive(context, intent)
    // super.onReceive calls onUpdate only when the intent carries widget ids, which the alarm's
    // intent does not, so the ids are fetched here.
    if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
      val mgr = AppWidgetManager.getInstance(context)
      val ids = mgr.getAppWidgetIds(ComponentName(context, CircleWidgetStage::class.java))
      onUpdate(context, mgr, ids)
      scheduleNextUpdate(context)
    }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val repository = FastingRepository.getInstance(context)
    val fast = repository.currentFast
    for (appWidgetId in appWidgetIds) {
      val views = RemoteViews(context.packageName, R.layout.circle_widget_stage)

      // The icon is set in both states, and Fast.iconFor also receives a null fast.
      views.setImageViewResource(R.id.icon, Fast.iconFor(fast))

      if (Fast.isActiveAt(fast)) {
        views.setViewVisibility(R.id.left_angle, View.VISIBLE)
        // fast!! is reached only after Fast.isActiveAt returned true.
        views.setImageViewBitmap(R.id.left_angle, fast!!.renderIcon())
      } else {
        views.setViewVisibility(R.id.left_angle, View.INVISIBLE)
      }

      // Clicking the widget opens the app.
      val openPendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      );

      views.setOnClickPendingIntent(R.id.circle_widget_stage_container, openPendingIntent);
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }
}
