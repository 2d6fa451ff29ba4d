/*
 * Asks each of the three home-screen widget providers to redraw its placed instances by
 * broadcasting the standard update action to it. For each provider in turn, the code looks up its
 * instance IDs, skips it when there are none, and otherwise sends one explicit broadcast carrying
 * those IDs.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ixvolio.app.CircleWidgetHour
import com.ixvolio.app.CircleWidgetStage
import com.ixvolio.app.FastingWidget

/**
 * Helper для обновления всех виджетов.
 *
 * Отправляет APPWIDGET_UPDATE для FastingWidget, CircleWidgetStage и CircleWidgetHour,
 * только если у виджета есть размещённые экземпляры.
 */
abstract class WidgetUpdater {

    companion object {

        /**
         * Because it sits in the companion object, callers use it as
         * WidgetUpdater.updateAllWidgets(context) without creating an instance.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // FastingWidget
            val fastingIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, FastingWidget::class.java)
            )
            if (fastingIds.size != 0) {
                // The explicit intent names the provider class, so only that receiver gets the
                // update.
                val intent = Intent(context, FastingWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    // The receiver's onUpdate refreshes exactly these IDs; with instances 5 and 9
                    // placed, both redraw.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, fastingIds)
                }
                // sendBroadcast is asynchronous, so this returns before the widget redraws.
                context.sendBroadcast(intent)
            }

            // CircleWidgetStage — обновляем
            val circleStageIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, CircleWidgetStage::class.java)
            )
            if (circleStageIds.size != 0) {
                val intent = Intent(context, CircleWidgetStage::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, circleStageIds)
                }
                context.sendBroadcast(intent)
            }

            // CircleWidgetHour — обновляем и его тоже
            val circleHourIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, CircleWidgetHour::class.java)
            )
            if (circleHourIds.size != 0) {
                val intent = Intent(context, CircleWidgetHour::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, circleHourIds)
                }
                context.sendBroadcast(intent)
            }
        }
    }
}
