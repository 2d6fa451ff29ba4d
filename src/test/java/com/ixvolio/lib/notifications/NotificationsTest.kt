/*
 * Checks the reminder alarms and the ongoing notification that a context handover produces. The
 * start and finish reminders use request codes 1 and 2 and post on the reminder channel. The
 * ongoing notification uses id 4 and has its own alarm and delete intent that bring it back. Each
 * one is withheld when the config, the permission or its channel forbids it. setUp resets the
 * repository, grants posting and launches a new activity, and the loops call it again so each case
 * starts clean.
 */
package com.ixvolio.lib.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.view.View
import android.widget.ImageView
import com.ixvolio.app.Host
import com.ixvolio.app.MainActivity
import com.ixvolio.app.R
import fasting.FastingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * This fast starts in two hours and ends in eighteen, and it is not started.
     */
    private val upcoming = mapOf("start" to Host.hoursFromNow(2.0), "finish" to Host.hoursFromNow(18.0))
    private val fasting = mapOf("start" to Host.hoursFromNow(-10.0), "finish" to Host.hoursFromNow(6.0), "isStarted" to true)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Host.newProcess()
        Host.grantNotifications()
        activity = Host.launch().get()
    }

    private fun update(context: Map<String, Map<String, Any?>>) = Host.call(activity, "updateContext", context)

    /**
     * Returns null when no alarm has both the receiver suffix and the request code.
     */
    private fun alarm(target: String, requestCode: Int) =
        Host.alarms.firstOrNull { Host.targetOf(it).endsWith(target) && Host.requestCodeOf(it) == requestCode }

    /**
     * Only notifications still active count, so a cancelled one gives null.
     */
    private fun posted(id: Int) = Host.notifications.activeNotifications.firstOrNull { it.id == id }?.notification


    @Test
    fun remindersAreSetForAFutureStartAndFinishAndPostedWhenTheyFire() {
        update(Host.context(upcoming))
        val start = alarm("FastingReminderNotifications", 1)!!
        val finish = alarm("FastingReminderNotifications", 2)!!
        // Each reminder is set for exactly its fast's start or finish time.
        assertEquals(upcoming["start"], start.triggerAtTime)
        assertEquals(upcoming["finish"], finish.triggerAtTime)

        Host.fire(start)
        Host.fire(finish)
        // The expected title uses the same time format as the device, so it matches in any locale.
        assertEquals("Your fast starts at ${Host.timeOf(upcoming["start"])}", posted(1)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your fast ends at ${Host.timeOf(upcoming["finish"])}", posted(2)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("fasting_reminder_channel", posted(2)!!.channelId)

        // Without the exact-alarm grant both reminders still fire in Doze.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        update(Host.context(upcoming))
        assertTrue(alarm("FastingReminderNotifications", 1)!!.isAllowWhileIdle)
        assertTrue(alarm("FastingReminderNotifications", 2)!!.isAllowWhileIdle)
    }

    @Test
    fun noReminderIsLeftWithoutAFastOrWithNotificationsOff() {
        // The first case has no fast and the second has notifications switched off. Each case
        // first sets the reminders, so the check shows that the second handover removes them.
        for (context in listOf(Host.context(emptyMap()), Host.context(upcoming, config = mapOf("allowNotifications" to false)))) {
            update(Host.context(upcoming))
            update(context)
            assertNull(alarm("FastingReminderNotifications", 1))
            assertNull(alarm("FastingReminderNotifications", 2))
        }
    }

    @Test
    fun aReminderIsNotPostedWhenItsDeliveryIsNoLongerAllowed() {
        update(Host.context(upcoming))
        val start = alarm("FastingReminderNotifications", 1)!!
        val manager = Host.notifications
        // The config is written straight to the repository, so the alarm stays scheduled. Only a
        // check made when the alarm fires can then stop the post.
        val switchedOff = { FastingRepository.getInstance(Host.app).updateContext(Host.context(upcoming, config = mapOf("allowNotifications" to false))) }
        val denied = { shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS) }
        // Re-creating the channel with importance none blocks its notifications.
        val channelOff = { manager.createNotificationChannel(NotificationChannel("fasting_reminder_channel", "off", NotificationManager.IMPORTANCE_NONE)) }
        for (change in listOf(switchedOff, denied, channelOff)) {
            // start was taken from the first handover. After the reset and a new handover, that
            // alarm's intent is fired again.
            setUp()
            update(Host.context(upcoming))
            change()
            // The change comes after scheduling, so the receiver must check again at delivery
            // time.
            Host.fire(start)
            assertNull(posted(1))
        }
    }

    @Test
    fun theOngoingNotificationShowsTheFastAndComesBackEachMinuteAndWhenDismissed() {
        update(Host.context(fasting))
        val notification = posted(4)!!
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("fasting_permanent_channel", notification.channelId)
        val view = Host.viewOf(notification)
        val texts = Host.visibleTexts(view)
        assertEquals(listOf("16:8", "Fasting now"), texts.take(2))
        // The chronometer counts from the start, so ten hours elapsed reads "10:00:" followed by
        // the seconds.
        assertTrue(texts[2], texts[2].startsWith("10:00:"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.testFastProgress).visibility)
        // Ten hours into the fast shows fast8, the same as the widgets.
        assertEquals(R.drawable.fast8, shadowOf(view.findViewById<ImageView>(R.id.testMainActivityIcon).drawable).createdFromResId)

        Host.notifications.cancel(4)
        // The ongoing notification's own alarm, request code 4, posts it again after a cancel.
        Host.fire(alarm("PermanentNotifications", 4)!!)
        assertNotNull(posted(4))

        Host.notifications.cancel(4)
        // The delete intent, sent when the notification is dismissed, also posts it again.
        notification.deleteIntent.send()
        Host.idle()
        assertNotNull(posted(4))
    }

    @Test
    fun theOngoingNotificationShowsTheStartOfAnUpcomingFastAndTheTitleOfAnEndedOne() {
        update(Host.context(upcoming))
        val view = Host.viewOf(posted(4)!!)
        val texts = Host.visibleTexts(view)
        assertEquals(listOf("16:8", "Eating window"), texts.take(2))
        Host.assertStamp("\u27A4", upcoming["start"], texts[2])
        // For an upcoming fast the progress is invisible, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.testFastProgress).visibility)

        update(Host.context(fasting + ("isEnded" to true)))
        // An ended fast shows only the plan and the "Fasting" title, with no stamp.
        assertEquals(listOf("16:8", "Fasting"), Host.notificationTexts(4))
    }

    @Test
    fun theOngoingNotificationIsRemovedOrNotPostedWhenSwitchedOffOrNotAllowed() {
        // Switching off either setting removes a notification that is already posted and cancels
        // its alarm.
        for (config in listOf(mapOf("allowNotifications" to false), mapOf("showBarNotification" to false))) {
            update(Host.context(fasting))
            update(Host.context(fasting, config = config))
            assertNull(posted(4))
            assertNull(alarm("PermanentNotifications", 4))
        }
        val denied = { shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS) }
        val channelOff = { Host.notifications.deleteNotificationChannel("fasting_permanent_channel") }
        for (change in listOf(denied, channelOff)) {
            // The change comes before the handover, so the notification is never posted.
            setUp()
            change()
            update(Host.context(fasting))
            assertNull(posted(4))
        }
    }
}
