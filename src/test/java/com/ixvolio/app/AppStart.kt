/*
 * Runs the whole app once as a program, printing results instead of asserting them. It shows the
 * bridge answers, the alarms scheduled, the notifications and the widget texts after one handover,
 * then again after every alarm fires. The receivers are re-registered and the grant is given
 * before the widgets are placed and the activity is launched, so the launch-time updates behave as
 * on a device.
 */
package com.ixvolio.app

import android.app.Notification
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The app's start, not a test: the host grants POST_NOTIFICATIONS, places one widget of each
 * kind and launches MainActivity; the Flutter side asks isNotificationsAllowed, then hands over
 * the context read from the JSON file named by -Dcontext. It prints what came back, fires each
 * alarm once and prints the notifications after them. In the "fast" section a string such as
 * "now-10h" stands for that time in epoch milliseconds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * The format uses the default locale and zone and stops at minutes, which is enough to tell
     * alarms apart by time.
     */
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm")

    @Test
    fun start() {
        Host.deliverExplicitBroadcastsOnlyToTheirReceiver()
        Host.grantNotifications()
        val widgetIds = listOf(FastingWidget::class.java to R.layout.fasting_widget,
            CircleWidgetStage::class.java to R.layout.circle_widget_stage,
            CircleWidgetHour::class.java to R.layout.circle_widget_hour)
            .map { (provider, layout) -> provider.simpleName to Host.widgets.createWidget(provider, layout) }
        val activity = Host.launch().get()

        // call idles the looper before returning, so invoking its result here already holds the
        // answer.
        println("isNotificationsAllowed -> " + Host.call(activity, "isNotificationsAllowed")())
        // When -Dcontext is absent, the sample file next to this class is used.
        val file = File(System.getProperty("context") ?: "src/test/java/com/ixvolio/app/sample-context.json")
        val json = JSONObject(file.readText())
        // Each top-level JSON key becomes a section, and every value in it passes through
        // relativeTime.
        val context = json.keys().asSequence().associateWith { section ->
            val map = json.getJSONObject(section)
            map.keys().asSequence().associateWith { key -> relativeTime(map.get(key)) }
        }
        println("updateContext($context) -> " + Host.call(activity, "updateContext", context)())

        // The alarm list is read once, so the same alarms are printed and then fired.
        val alarms = Host.alarms
        for (alarm in alarms) {
            println("alarm at ${time.format(Date(alarm.triggerAtTime))} -> ${Host.targetOf(alarm)} (request code ${Host.requestCodeOf(alarm)})")
        }
        printNotifications()
        for ((name, id) in widgetIds) {
            println("widget $name: ${Host.visibleTexts(Host.widgets.getViewFor(id))}")
        }

        println("firing ${alarms.size} alarms")
        alarms.forEach(Host::fire)
        printNotifications()
    }

    private fun relativeTime(value: Any): Any {
        // For example, "now-10h" captures "-10" and becomes ten hours before the current time. A
        // value without a sign, or that is not of this form, is returned unchanged.
        val match = Regex("now([+-][0-9.]+)h").matchEntire(value.toString()) ?: return value
        return Host.hoursFromNow(match.groupValues[1].toDouble())
    }

    private fun printNotifications() {
        for (posted in Host.notifications.activeNotifications) {
            val title = posted.notification.extras.getString(Notification.EXTRA_TITLE)
            // A notification without a custom content view prints an empty list.
            val texts = if (posted.notification.contentView != null) Host.visibleTexts(Host.viewOf(posted.notification)) else emptyList()
            println("notification ${posted.id}: title=$title view=$texts")
        }
    }
}
