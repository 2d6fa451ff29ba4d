/*
 * Gives the tests a view of the simulated device through Robolectric shadows: scheduled alarms,
 * active notifications, placed widgets and granted permissions. It also sends method calls to the
 * activity's native bridge. The getters re-read the shadows on each use, so they always see the
 * current test's application. Every call and fire idles the main looper, so work the app posts has
 * run before the caller asserts.
 */
package com.ixvolio.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import fasting.FastingRepository
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** The Android host's and the Flutter side's part, shared by the start and the tests. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val alarms: List<ScheduledAlarm> get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)
    val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /** A new process: the repository is made again from what SharedPreferences hold. */
    fun newProcess() {
        // The companion's backing field is a private static field of the outer class. Clearing it
        // makes the next getInstance build a new repository, while the stored preferences stay.
        FastingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter has its action, so one
     * widget kind's update would reach the other two; Android hands it only to the receiver it
     * names. The widget providers are registered again without a filter to get only those.
     */
    fun deliverExplicitBroadcastsOnlyToTheirReceiver() {
        // Only widget providers are re-registered, and every other receiver keeps its filter.
        for (wrapper in shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }) {
            app.unregisterReceiver(wrapper.broadcastReceiver)
            // An empty filter matches no action, so the provider now gets only intents addressed
            // to its class.
            app.registerReceiver(wrapper.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        }
    }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Hands a call to the native bridge and returns what its Result was given (null before an answer). */
    fun call(activity: MainActivity, method: String, arguments: Any? = null): () -> Any? {
        // The reply callback fills this variable. Returning a reader instead of the value lets a
        // caller look again after a later event, such as a permission result, has answered.
        var answer: Any? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.ixvolio.app/native_bridge", MethodCall(method, arguments)) { answer = it }
        // Idling runs the handler, so an answer given at once is already set on return.
        idle()
        return { answer }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Fires an alarm as the host does when its time comes. */
    fun fire(alarm: ScheduledAlarm) {
        // The pending intent is sent as the system would send it. Idling lets the receiver's work
        // finish before the caller checks.
        alarm.operation!!.send()
        idle()
    }

    fun requestCodeOf(alarm: ScheduledAlarm) = shadowOf(alarm.operation).requestCode

    /**
     * The short class name is relative to the package, so it reads ".FastingWidget", and the tests
     * compare against "." plus the simple name.
     */
    fun targetOf(alarm: ScheduledAlarm): String = shadowOf(alarm.operation).savedIntent.component!!.shortClassName

    /** The texts a person sees in a view tree: those of visible TextViews (chronometers included). */
    fun visibleTexts(view: View): List<String> = when {
        // A hidden or gone group is skipped as a whole, even if its children are marked visible.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // The walk is depth-first in child order, so the list follows the layout order that
        // take(2) relies on.
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A notification's custom view, applied as the status bar shows it. */
    fun viewOf(notification: Notification): View = notification.contentView.apply(app, FrameLayout(app))

    /**
     * first throws when no active notification has this id.
     */
    fun notificationTexts(id: Int): List<String> =
        visibleTexts(viewOf(notifications.activeNotifications.first { it.id == id }.notification))

    /**
     * The default plan is "16:8" with 16 hours, which is 57,600 seconds. The empty config lets
     * every config default apply.
     */
    fun context(fast: Map<String, Any?>, plan: Map<String, Any?> = mapOf("name" to "16:8", "durationSeconds" to 57600.0),
                config: Map<String, Any?> = emptyMap()) = mapOf("fast" to fast, "plan" to plan, "config" to config)

    /**
     * millis must be a Long, or the cast throws. The time uses the device's 12- or 24-hour format.
     */
    fun timeOf(millis: Any?): String = android.text.format.DateFormat.getTimeFormat(app).format(java.util.Date(millis as Long))

    /** A stamp such as "➤ 10:30": the date stands between prefix and time when it is another day. */
    fun assertStamp(prefix: String, millis: Any?, text: String?) =
        org.junit.Assert.assertTrue("$text", text!!.startsWith("$prefix ") && text.endsWith(timeOf(millis)))

    /**
     * For example, -10.0 gives the current time minus 36,000,000 ms, and fractional hours are cut
     * to whole milliseconds.
     */
    fun hoursFromNow(hours: Double): Long = System.currentTimeMillis() + (hours * 3_600_000).toLong()
}
