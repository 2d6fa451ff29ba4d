/*
 * Tests how Fast, Plan and Config are parsed from handed-over maps, and how a fast's status,
 * activity, icon, title and progress follow from a chosen date. Dates are hours measured from one
 * fixed start. A mistyped or absent entry falls back to a default rather than failing.
 */
package app.fasting

import com.ixvolio.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class FastTest {
    private val hour = 3_600_000L
    private val start = Date(1_600_000_000_000L)

    /**
     * Converts hours to a date relative to start. For example, at(16.0) is start plus 57,600,000
     * ms, and a negative value lies before the start.
     */
    private fun at(hours: Double) = Date(start.time + (hours * hour).toLong())

    /**
     * The defaults give a fast that is started and not ended, with no finish and auto-start off.
     */
    private fun fast(finish: Date? = null, started: Boolean = true, ended: Boolean = false, autoStart: Boolean = false, start: Date = this.start) =
        Fast("", 0, "", start, finish, 0, "", ended, started, autoStart)

    @Test
    fun fromMapTakesDefaultsForAbsentOrMistypedEntries() {
        // An empty map yields no fast at all.
        assertNull(Fast.fromMap(emptyMap<String, Any>(), false))

        val before = System.currentTimeMillis()
        // Each entry is mistyped: the id is a String, the start an Int, the finish zero and
        // isStarted a String. So id falls back to 0, start falls back to the current time, finish
        // becomes null and isStarted becomes false. autoStart always comes from the second
        // argument.
        val fast = Fast.fromMap(mapOf("id" to "7", "start" to 5, "finish" to 0L, "isStarted" to "yes", "notes" to "n"), true)!!
        assertEquals(0, fast.id)
        assertTrue(fast.start.time >= before)
        assertNull(fast.finish)
        assertFalse(fast.isStarted)
        assertTrue(fast.autoStart)
        assertEquals("n", fast.notes)

        val set = Fast.fromMap(mapOf("id" to 7, "start" to 1_000L, "finish" to 2_000L, "isEnded" to true), false)!!
        assertEquals(Fast("", 7, "", Date(1_000L), Date(2_000L), 0, "", true, false, false), set)
    }

    @Test
    fun planAndConfigFromMapDefaults() {
        // An id given as a Long and a duration given as an Int are not taken. They fall back to 0
        // and 0.0, and the name defaults to "Flexi".
        assertEquals(Plan(0, "", "Flexi", 0.0), Plan.fromMap(mapOf("id" to 1L, "durationSeconds" to 57600)))
        assertEquals(Plan(3, "p", "16:8", 57600.0), Plan.fromMap(mapOf("id" to 3, "uid" to "p", "name" to "16:8", "durationSeconds" to 57600.0)))
        // The arguments map to autoStartFast, allowNotifications and showBarNotification. The
        // String "true" counts as mistyped and gives false, and 1 leaves the default true.
        assertEquals(Config(false, true, true), Config.fromMap(mapOf("autoStartFast" to "true", "allowNotifications" to 1)))
        assertEquals(Config(true, false, false), Config.fromMap(mapOf("autoStartFast" to true, "allowNotifications" to false, "showBarNotification" to false)))
    }

    @Test
    fun statusAtFollowsItsOrder() {
        // Ended wins over every other check, even before the start.
        assertEquals(FastStatus.ENDED, fast(ended = true).statusAt(at(-1.0)))
        assertEquals(FastStatus.UPCOMING, fast(started = false).statusAt(at(-1.0)))
        assertEquals(FastStatus.WAITING_TO_START, fast(started = false).statusAt(at(1.0)))
        // Auto-start counts a fast past its start as fasting even when it was never started.
        assertEquals(FastStatus.FASTING, fast(started = false, autoStart = true).statusAt(at(1.0)))
        // The exact finish instant is still fasting. Only half an hour later is it overtime, and a
        // fast without a finish never reaches overtime.
        assertEquals(FastStatus.FASTING, fast(finish = at(16.0)).statusAt(at(16.0)))
        assertEquals(FastStatus.OVERTIME, fast(finish = at(16.0)).statusAt(at(16.5)))
        assertEquals(FastStatus.FASTING, fast().statusAt(at(500.0)))
        assertFalse(Fast.isActiveAt(null))
        // Overtime still counts as active. A null fast never does.
        assertTrue(Fast.isActiveAt(fast(finish = at(1.0)), at(2.0)))
    }

    @Test
    fun iconForFollowsHoursAndStatusAtTheDate() {
        assertEquals(R.drawable.fast0, Fast.iconFor(fast(), at(2.0)))
        // Exactly 2 hours still gives fast0, and one millisecond later gives fast2, so each step
        // begins just after its hour.
        assertEquals(R.drawable.fast2, Fast.iconFor(fast(), Date(at(2.0).time + 1)))
        // The icon follows the hours since the start (100 here), not whether the finish has
        // passed.
        assertEquals(R.drawable.fast72, Fast.iconFor(fast(finish = at(16.0)), at(100.0)))
        assertEquals(R.drawable.fast72final, Fast.iconFor(fast(), at(-1.0)))
        assertEquals(R.drawable.fast72final, Fast.iconFor(fast(ended = true), at(3.0)))
        assertEquals(R.drawable.fastwaiting, Fast.iconFor(fast(started = false), at(3.0)))
        assertEquals(R.drawable.fastnotstarted, Fast.iconFor(null, at(3.0)))
    }

    @Test
    fun titleForEachState() {
        // titleFor takes no date, so it judges against the current time. A start far in the future
        // is upcoming, and a finish 16 hours after the fixed start has long passed.
        assertEquals(R.string.name_interval_period, Fast.titleFor(fast(start = Date(4_000_000_000_000L))))
        assertEquals(R.string.name_fasting_active, Fast.titleFor(fast()))
        assertEquals(R.string.name_interval_period_after, Fast.titleFor(fast(finish = at(16.0))))
        assertEquals(R.string.name_fasting, Fast.titleFor(fast(started = false)))
        assertEquals(R.string.name_fasting, Fast.titleFor(fast(ended = true)))
        assertEquals(R.string.name_fasting, Fast.titleFor(null))
    }

    @Test
    fun progressAtTheDate() {
        assertEquals(0.5f, fast(finish = at(16.0)).progressAt(at(8.0)), 0.0001f)
        // Progress stops at 1.0 past the finish and is 0 before the start.
        assertEquals(1.0f, fast(finish = at(16.0)).progressAt(at(20.0)), 0.0f)
        assertEquals(0.5f, fast().progressAt(at(38.0)), 0.0001f)
        assertEquals(0.0f, fast().progressAt(at(-1.0)), 0.0f)
    }
}
