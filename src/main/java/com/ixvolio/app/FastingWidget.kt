/*
 * Drives the main fasting widget: plan name, status title and icon, a self-ticking stopwatch and
 * progress bitmap while a fast is active, and a timestamp for its planned finish or, for an
 * upcoming fast, its start. Data comes from FastingRepository on each onUpdate. onEnabled arms a
 * minute-boundary alarm, and onReceive redraws all instances and re-arms it on each broadcast.
 * onDisabled cancels the alarm using the same PendingIntent. formatTimestamp builds the timestamp
 * text.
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
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import app.fasting.Fast
import app.fasting.FastStatus
import fasting.FastingRepository

class FastingWidget : AppWidgetProvider() {
  private val widgetTitle : String = "Fasting Widget"

  private fun scheduleNextUpdate(ctx: Context) {
    val mgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(ctx, FastingWidget::class.java).apply {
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
    // Example: now = 180_000 is already on a boundary, so now % 60_000 is 0 and the alarm is set a
    // full minute later, at 240_000.
    val nextMinute = now + (60_000 - (now % 60_000))

    // Falls back to an inexact set below Android 12 or without exact-alarm permission; RTC waits
    // for the device to wake.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mgr.canScheduleExactAlarms()) {
      mgr.setExact(AlarmManager.RTC, nextMinute, pending)
    } else {
      mgr.set(AlarmManager.RTC, nextMinute, pending)
    }
  }

  /**
   * Returns the prefix and time for today, or the prefix, locale date, a period and space, then
   * the time for any other day. The date pattern is the locale's best fit for weekday, day and
   * short month, and the time follows the device's 12 or 24 hour setting.
   */
  fun formatTimestamp(context: Context, date: java.util.Date, prefix: String) : String {
    val datePattern = android.text.format.DateFormat.getBestDateTimePattern(
      java.util.Locale.getDefault(),
      "EEE dd MMM"
    )
    val dateFormat =
      java.text.SimpleDateFormat(datePattern, java.util.Locale.getDefault())
    val timeFormat : java.text.DateFormat =
      android.text.format.DateFormat.getTimeFormat(context)
    val now = java.util.Date()
    val sb = StringBuilder()
    // The same-day test compares year, month and day-of-month through deprecated Date getters,
    // which use the default time zone.
    if (date.year == now.year && date.month == now.month && date.date == now.date) {
      sb.append(prefix).append(' ')
    } else {
      sb.append(prefix).append(' ')
        .append(dateFormat.format(date)).append(". ")
    }
    sb.append(timeFormat.format(date))
    return sb.toString()
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, FastingWidget::class.java).apply {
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
    if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
      val mgr = AppWidgetManager.getInstance(context)
      // The alarm broadcast lacks widget ids, so super.onReceive does not update for it and the
      // ids are fetched here.
      val ids = mgr.getAppWidgetIds(ComponentName(context, FastingWidget::class.java))
      onUpdate(context, mgr, ids)
      scheduleNextUpdate(context)
    }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val repository = FastingRepository.getInstance(context)
    val fast = repository.currentFast
    val plan = repository.currentPlan
    for (appWidgetId in appWidgetIds) {
      val views : RemoteViews = RemoteViews(context.getPackageName(), R.layout.fasting_widget);

      views.setTextViewText(R.id.plan_name, plan.name);
      // setInt invokes TextView.setText(int) remotely, so the title value is used as a string
      // resource id.
      views.setInt(R.id.top_right_timestamp, "setText", Fast.titleFor(fast));

      views.setImageViewResource(R.id.icon, Fast.iconFor(fast));

      // The !! below relies on this being true only for a non-null fast.
      val activeState = Fast.isActiveAt(fast);

      if (activeState) {
        views.setViewVisibility(R.id.stopwatch, View.VISIBLE)
        // The Chronometer base is in the elapsedRealtime timebase: with 7_200_000 ms since the
        // start, the base is two hours before now, so it shows 2:00:00 and keeps ticking between
        // alarms.
        val systemClockMilli = SystemClock.elapsedRealtime() - fast!!.millisSince()
        views.setChronometer(R.id.stopwatch, systemClockMilli, null, true);

        views.setViewVisibility(R.id.left_angle, View.VISIBLE)
        views.setImageViewBitmap(R.id.left_angle, fast.renderIcon())

        if (fast.finish == null) {
          views.setViewVisibility(R.id.bottom_right_timestamp, View.INVISIBLE)
        } else {
          views.setViewVisibility(R.id.bottom_right_timestamp, View.VISIBLE)
          views.setTextViewText(R.id.bottom_right_timestamp,
            this.formatTimestamp(context, fast.finish, "\u25A0"))
        }
      } else {
        views.setViewVisibility(R.id.stopwatch, View.INVISIBLE)
        views.setViewVisibility(R.id.left_angle, View.INVISIBLE)

        // A null fast gives null here, which is not UPCOMING, so the timestamp is hidden; when the
        // values are equal, fast is non-null, so fast.start is reachable.
        if (fast?.statusAt() == FastStatus.UPCOMING) {

          views.setViewVisibility(R.id.bottom_right_timestamp, View.VISIBLE)
          views.setTextViewText(R.id.bottom_right_timestamp,
            this.formatTimestamp(context, fast.start, "\u27A4"))
        } else {
          views.setViewVisibility(R.id.bottom_right_timestamp, View.INVISIBLE)
        }
      }

      // Clicking the widget opens the app.
      val openPendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      );

      views.setOnClickPendingIntent(R.id.widget_container, openPendingIntent);
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }
}
