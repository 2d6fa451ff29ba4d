/*
 * Exercises the activity's native bridge through Host.call: the context handover and what it
 * schedules, posts and draws, the stored context surviving a new process, the notification
 * permission query and request, and opening the notification settings. Before each test the
 * repository singleton is reset and the widget receivers are re-registered, so state does not
 * carry over between tests and updates reach only the widget addressed.
 */
package com.ixvolio.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import app.fasting.Config
import app.fasting.Fast
import app.fasting.Plan
import fasting.FastingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The fast started ten hours ago, ends in six hours and is marked started, so it is fasting
     * now.
     */
    private val fasting = mapOf("id" to 7, "start" to Host.hoursFromNow(-10.0), "finish" to Host.hoursFromNow(6.0), "isStarted" to true)
    /**
     * These are the request codes of the alarms aimed at the reminder receiver, re-read on each
     * use.
     */
    private val reminderCodes get() = Host.alarms.filter { Host.targetOf(it).endsWith("FastingReminderNotifications") }.map(Host::requestCodeOf)

    @Before
    fun setUp() {
        Host.newProcess()
        Host.deliverExplicitBroadcastsOnlyToTheirReceiver()
    }

    @Test
    fun updateContextStoresTheContextAndRunsTheJobsFromIt() {
        // The grant comes before the launch, so the handover can post the ongoing notification.
        Host.grantNotifications()
        val widget = Host.widgets.createWidget(FastingWidget::class.java, R.layout.fasting_widget)
        val activity = Host.launch().get()

        assertEquals(true, Host.call(activity, "updateContext", Host.context(fasting))())

        // Only request code 2, the finish reminder, is set, because the start is already past.
        assertEquals(listOf(2), reminderCodes)
        // Id 4 is the ongoing notification. Its first two texts are the plan name and the status.
        assertEquals(listOf("16:8", "Fasting now"), Host.notificationTexts(4).take(2))
        assertEquals(listOf("16:8", "Fasting now"), Host.visibleTexts(Host.widgets.getViewFor(widget)).take(2))
    }

    @Test
    fun aSecondUpdateContextReplacesTheFirst() {
        val activity = Host.launch().get()
        // The answer is not read here, but the call has already idled, so the alarms are in place.
        Host.call(activity, "updateContext", Host.context(fasting))
        assertEquals(listOf(2), reminderCodes)

        Host.call(activity, "updateContext", Host.context(fasting + ("isEnded" to true)))
        // Marking the fast ended removes the finish reminder, which shows that the second handover
        // replaces the first rather than adding to it.
        assertEquals(emptyList<Int>(), reminderCodes)

        Host.call(activity, "updateContext", Host.context(emptyMap()))
        // An empty fast map leaves nothing under "fast", because the handover clears the earlier
        // entries.
        assertNull(FastingRepository.getInstance(activity).currentFast)
    }

    @Test
    fun theStoredContextSurvivesANewProcessWithItsTypes() {
        val activity = Host.launch().get()
        val context = Host.context(fasting + ("uid" to "f"), config = mapOf("autoStartFast" to true, "showBarNotification" to false))
        Host.call(activity, "updateContext", context)

        // After the reset, the repository is rebuilt only from preferences. Equal values prove
        // that the Int id, Long times, String uid and Boolean flags come back with their types.
        Host.newProcess()
        val repository = FastingRepository.getInstance(Host.app)
        assertEquals(Fast.fromMap(context.getValue("fast"), true), repository.currentFast)
        // The plan's id and uid are absent and take the defaults 0 and "".
        assertEquals(Plan(0, "", "16:8", 57600.0), repository.currentPlan)
        // allowNotifications is absent and defaults to true.
        assertEquals(Config(true, true, false), repository.config)
    }

    @Test
    fun isNotificationsAllowedAnswersTheGrant() {
        val activity = Host.launch().get()
        // Each query reflects the permission at that moment, so the answer changes once the grant
        // is given.
        assertEquals(false, Host.call(activity, "isNotificationsAllowed")())
        Host.grantNotifications()
        assertEquals(true, Host.call(activity, "isNotificationsAllowed")())
    }

    @Test
    fun requestPermissionAnswersWithTheChoiceOnPostNotifications() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // The three cases are: only the first permission granted gives true, only the second gives
        // false, and an empty result (a dismissed dialog) gives false. So only POST_NOTIFICATIONS
        // decides the answer.
        for ((results, allowed) in listOf(intArrayOf(granted, denied) to true, intArrayOf(denied, granted) to false, intArrayOf() to false)) {
            val activity = Host.launch().get()
            val answer = Host.call(activity, "requestPermissionToSendNotifications")
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SCHEDULE_EXACT_ALARM),
                request.requestedPermissions.toList())
            // There is no answer until the permission result is delivered.
            assertNull(answer())

            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            assertEquals(allowed, answer())
        }
    }

    @Test
    fun showNotificationConfigPageAnswersWhenTheSettingsReturn() {
        val activity = Host.launch().get()
        val answer = Host.call(activity, "showNotificationConfigPage")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.intent.action)
        // The settings page is opened for the app's own package.
        assertEquals("com.ixvolio.app", started.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertNull(answer())

        Host.grantNotifications()
        // Even a cancelled result gives true, because the answer reflects the permission when the
        // settings return, not the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, answer())
    }
}
