/*
 * Checks what each of the three widget kinds draws for a running fast, a fast with no end, an
 * upcoming fast and no fast. It also checks that each kind ticks every minute, opens the app when
 * tapped and stops ticking once disabled, and that the update broadcast reaches only the kinds
 * that are placed. A widget is placed before the activity launches, and its view is read again
 * after every change, because each update applies new remote views.
 */
package com.ixvolio.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fasting.FastingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The fast started ten hours ago and ends in six hours. It has no id.
     */
    private val fasting = mapOf("start" to Host.hoursFromNow(-10.0), "finish" to Host.hoursFromNow(6.0), "isStarted" to true)
    /**
     * This fast starts in two hours and is not started, with no finish.
     */
    private val upcoming = mapOf("start" to Host.hoursFromNow(2.0))
    /**
     * place sets this field, so calling update before place throws.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Host.newProcess()
        Host.deliverExplicitBroadcastsOnlyToTheirReceiver()
    }

    /**
     * The widget exists before the launch, so the launch-time update already draws it.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        val id = Host.widgets.createWidget(provider, layout)
        activity = Host.launch().get()
        return id
    }

    private fun update(fast: Map<String, Any?>) = Host.call(activity, "updateContext", Host.context(fast))

    /**
     * A hidden text returns null, so assertNull checks that it is hidden rather than empty.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Returns the drawable resource the image was created from, so it can be compared with
     * R.drawable ids.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun fastingWidgetShowsTheFastWithItsFinish() {
        val id = place(FastingWidget::class.java, R.layout.fasting_widget)
        update(fasting)
        val view = Host.widgets.getViewFor(id)
        assertEquals("16:8", view.text(R.id.plan_name))
        assertEquals("Fasting now", view.text(R.id.top_right_timestamp))
        // Ten hours into the fast shows fast8.
        assertEquals(R.drawable.fast8, view.icon(R.id.icon))
        assertTrue(view.shown(R.id.stopwatch) && view.shown(R.id.left_angle))
        // The finish stamp begins with its own prefix and ends with the finish time.
        Host.assertStamp("\u25A0", fasting["finish"], view.text(R.id.bottom_right_timestamp))
    }

    @Test
    fun fastingWidgetWithoutFinishUpcomingOrWithoutAFast() {
        val id = place(FastingWidget::class.java, R.layout.fasting_widget)
        // Without a finish, the stopwatch still runs but the finish stamp is hidden.
        update(fasting - "finish")
        assertTrue(Host.widgets.getViewFor(id).shown(R.id.stopwatch))
        assertNull(Host.widgets.getViewFor(id).text(R.id.bottom_right_timestamp))

        update(upcoming)
        var view = Host.widgets.getViewFor(id)
        // An upcoming fast shows the eating window, the start stamp with its arrow prefix, and no
        // stopwatch or ring.
        assertEquals("Eating window", view.text(R.id.top_right_timestamp))
        Host.assertStamp("\u27A4", upcoming["start"], view.text(R.id.bottom_right_timestamp))
        assertTrue(!view.shown(R.id.stopwatch) && !view.shown(R.id.left_angle))

        update(emptyMap())
        view = Host.widgets.getViewFor(id)
        // With no fast, the widget shows the not-started icon and the plain "Fasting" title, with
        // no stamp.
        assertEquals(R.drawable.fastnotstarted, view.icon(R.id.icon))
        assertEquals("Fasting", view.text(R.id.top_right_timestamp))
        assertNull(view.text(R.id.bottom_right_timestamp))
    }

    @Test
    fun circleWidgetStageShowsTheIconAndTheRingOnlyWhileFasting() {
        val id = place(CircleWidgetStage::class.java, R.layout.circle_widget_stage)
        update(fasting)
        assertEquals(R.drawable.fast8, Host.widgets.getViewFor(id).icon(R.id.icon))
        assertTrue(Host.widgets.getViewFor(id).shown(R.id.left_angle))

        update(upcoming)
        // Before its start, the fast's icon is fast72final, as iconFor gives before the start.
        assertEquals(R.drawable.fast72final, Host.widgets.getViewFor(id).icon(R.id.icon))
        assertTrue(!Host.widgets.getViewFor(id).shown(R.id.left_angle))
    }

    @Test
    fun circleWidgetHourShowsTheWholeHoursWhileFastingElseTheIcon() {
        val id = place(CircleWidgetHour::class.java, R.layout.circle_widget_hour)
        // Moving the start to five and a half hours ago checks that the hours are cut to whole
        // hours, giving "5h".
        update(fasting + ("start" to Host.hoursFromNow(-5.5)))
        var view = Host.widgets.getViewFor(id)
        // While fasting, the hour count replaces the icon.
        assertEquals("5h", view.text(R.id.hours))
        assertTrue(view.shown(R.id.left_angle) && !view.shown(R.id.icon))

        update(upcoming)
        view = Host.widgets.getViewFor(id)
        assertEquals(R.drawable.fast72final, view.icon(R.id.icon))
        assertTrue(!view.shown(R.id.hours) && !view.shown(R.id.left_angle))
    }

    @Test
    fun eachWidgetTicksEveryMinuteOpensTheAppAndStopsTickingWhenDisabled() {
        val kinds = listOf(Triple(FastingWidget::class.java, R.layout.fasting_widget, R.id.widget_container),
            Triple(CircleWidgetStage::class.java, R.layout.circle_widget_stage, R.id.circle_widget_stage_container),
            Triple(CircleWidgetHour::class.java, R.layout.circle_widget_hour, R.id.circle_widget_hour_container))
        for ((provider, layout, container) in kinds) {
            // The repository is written directly, without an update broadcast, so the first draw
            // sees no fast and no ring.
            FastingRepository.getInstance(Host.app).updateContext(Host.context(emptyMap()))
            val id = place(provider, layout) // the host enables and updates the first widget of a kind
            assertTrue(!Host.widgets.getViewFor(id).shown(R.id.left_angle))
            // The lambda reads the alarms again on every call, so it can show the tick being
            // removed later.
            val tick = { Host.alarms.firstOrNull { Host.targetOf(it) == "." + provider.simpleName } }
            val alarm = tick()!!
            // The tick falls on a whole minute within the next 60 seconds, bounds included.
            assertEquals(0L, alarm.triggerAtTime % 60_000)
            assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..60_000)

            // Stored without an update broadcast, so only the fired tick can make the ring appear.
            FastingRepository.getInstance(Host.app).updateContext(Host.context(fasting))
            Host.fire(alarm)
            val view = Host.widgets.getViewFor(id)
            assertTrue(view.shown(R.id.left_angle))

            // A tap on the root container starts MainActivity. nextStartedActivity takes it off
            // the queue.
            view.findViewById<View>(container).performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)

            // The disable broadcast is addressed to this provider only. After idling, its tick
            // alarm is gone.
            Host.app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(Host.app, provider))
            Host.idle()
            assertNull(tick())
        }
    }

    @Test
    fun updateAllWidgetsReachesOnlyTheKindsThatArePlaced() {
        // The stage widget is created without a launch, then launching for the hour widget updates
        // both. No FastingWidget is placed.
        val stage = Host.widgets.createWidget(CircleWidgetStage::class.java, R.layout.circle_widget_stage)
        val hour = place(CircleWidgetHour::class.java, R.layout.circle_widget_hour)
        update(fasting)
        val updates = shadowOf(Host.app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        // Each update broadcast names one kind and carries only that kind's widget ids, in this
        // order. FastingWidget gets none.
        assertEquals(listOf(".CircleWidgetStage" to listOf(stage), ".CircleWidgetHour" to listOf(hour)),
            updates.map { it.component!!.shortClassName to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() })
    }
}
