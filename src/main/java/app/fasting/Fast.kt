/*
 * Models one fast read from a loosely typed map, and derives what the UI shows from its timestamps
 * and flags: a status at a given moment, elapsed time, progress from 0 to 1, an icon resource, a
 * title resource and a drawn ring bitmap. statusAt makes the central decision, and isActiveAt,
 * iconFor and titleFor branch on its result. renderIcon draws the ring from progressAt, which in
 * turn builds on millisSince.
 */
package app.fasting

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.ixvolio.app.R
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

data class Fast(
        val planUid: String,
        val id: Int,
        val uid: String,
        val start: Date,
        val finish: Date?,
        val sentiment: Int,
        val notes: String,
        val isEnded: Boolean,
        val isStarted: Boolean,
        val autoStart: Boolean
) {
    companion object {
        /**
         * Returns null only for an empty map. Otherwise every missing or mistyped field gets a
         * default, and autoStart comes from the caller rather than from the map.
         */
        fun fromMap(map: Map<*, *>, autoStart: Boolean): Fast? {
            if (map.isEmpty()) {
                return null
            }
            val planUid = map["planUid"] as? String ?: ""
            val id = map["id"] as? Int ?: 0
            val uid = map["uid"] as? String ?: ""
            // A start of 0 becomes the current time and a finish of 0 becomes null, so a missing
            // finish leaves the fast open-ended.
            val start = map["start"] as? Long ?: 0
            val finish = map["finish"] as? Long ?: 0
            val sentiment = map["sentiment"] as? Int ?: 0
            val notes = map["notes"] as? String ?: ""
            val isStarted = map["isStarted"] as? Boolean ?: false
            val isEnded = map["isEnded"] as? Boolean ?: false
            return Fast(
                    planUid,
                    id,
                    uid,
                    (if (start == 0L) Date() else Date(start)),
                    (if (finish == 0L) null else Date(finish)),
                    sentiment,
                    notes,
                    isEnded,
                    isStarted,
                    autoStart
            )
        }

        // Each entry maps a threshold in hours to the icon shown once it has been passed
        val iconLevels =
                listOf(
                        mapOf(0 to R.drawable.fast0),
                        mapOf(2 to R.drawable.fast2),
                        mapOf(5 to R.drawable.fast5),
                        mapOf(8 to R.drawable.fast8),
                        mapOf(12 to R.drawable.fast12),
                        mapOf(18 to R.drawable.fast18),
                        mapOf(24 to R.drawable.fast24),
                        mapOf(48 to R.drawable.fast48),
                        mapOf(54 to R.drawable.fast54),
                        mapOf(72 to R.drawable.fast72)
                )

        /**
         * True for FASTING or OVERTIME. A null fast gives a null status, so the result is false.
         */
        fun isActiveAt(fast: Fast?, date: Date = Date()): Boolean {
            val status = fast?.statusAt(date)
            return status == FastStatus.FASTING || status == FastStatus.OVERTIME
        }

        private fun iconForMillis(millis: Long): Int {
            val oneHour = TimeUnit.HOURS.toMillis(1)
            // Highest threshold first, so the largest passed one wins
            for (icon in iconLevels.reversed()) {
                // The comparison is strict, so exactly 2 hours still gives fast0 and 13 hours
                // gives fast12. Only zero elapsed time falls through to the default below.
                if (millis > oneHour * icon.keys.first()) {
                    return icon.values.first()
                }
            }
            return R.drawable.fast0
        }

        fun iconFor(fast: Fast?, date: Date = Date()): Int {
            if (fast == null) {
                return R.drawable.fastnotstarted
            }

            // UPCOMING and ENDED share the final icon. In OVERTIME, elapsed-time icons keep
            // advancing up to the 72-hour level.
            return when (fast.statusAt(date)) {
                FastStatus.FASTING, FastStatus.OVERTIME -> iconForMillis(fast.millisSince(date))
                FastStatus.UPCOMING, FastStatus.ENDED -> R.drawable.fast72final
                FastStatus.WAITING_TO_START -> R.drawable.fastwaiting
            }
        }

        fun titleFor(fast: Fast?): Int {
            if (fast == null) {
                return R.string.name_fasting
            }

            // Always judged at the current time, unlike iconFor, which accepts a moment.
            return when (fast.statusAt()) {
                FastStatus.UPCOMING -> R.string.name_interval_period
                FastStatus.FASTING -> R.string.name_fasting_active
                FastStatus.OVERTIME -> R.string.name_interval_period_after
                else -> R.string.name_fasting
            }
        }
    }

    fun renderIcon(
            size: Int = 96,
            strokeWidth: Float = 9f,
            progressColor: Int = Color.parseColor("#5089F1"),
            padding: Float = 2f
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val sizeF = size.toFloat()
        // Leaves room for the stroke and padding on both sides; with the defaults, (96 - 9 - 4) /
        // 2 = 41.5.
        val radius = (sizeF - strokeWidth - 2 * padding) / 2f
        val cx = sizeF / 2f
        val cy = sizeF / 2f

        val bgPaint =
                Paint().apply {
                    isAntiAlias = true
                    color = Color.parseColor("#50808080")
                    style = Paint.Style.STROKE
                    this.strokeWidth = strokeWidth
                    strokeCap = Paint.Cap.ROUND
                }

        val progressPaint =
                Paint().apply {
                    isAntiAlias = true
                    color = progressColor
                    style = Paint.Style.STROKE
                    this.strokeWidth = strokeWidth
                    strokeCap = Paint.Cap.ROUND
                }

        canvas.drawCircle(cx, cy, radius, bgPaint)

        // Progress is taken at the current time, so a full fast draws a closed ring.
        val sweepAngle = 360f * progressAt()
        val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        // The arc starts at the top and sweeps clockwise, so progress 0.5 draws the right half of
        // the ring.
        val startArcAngle = -90f
        canvas.drawArc(rect, startArcAngle, sweepAngle, false, progressPaint)

        return bitmap
    }

    fun millisSince(date: Date = Date()): Long {
        val millis = date.time - start.time
        // A moment before the start clamps to 0 rather than going negative.
        if (millis < 0) {
            return 0
        }
        return millis
    }

    fun progressAt(date: Date = Date()): Float {
        // Without a finish, the span is fixed at 76 hours after start, so 38 hours elapsed gives
        // 0.5.
        val end = finish ?: Date(start.time + TimeUnit.HOURS.toMillis(72 + 4))
        val total = end.time - start.time

        val millisSelected = millisSince(date)
        // The ratio is clamped to 0..1, so a fast past its finish stays at a full ring.
        return max(min((millisSelected.toDouble() / total).toFloat(), 1.0f), 0f)
    }

    fun statusAt(date: Date = Date()): FastStatus {
        // Order matters: ended beats everything, a future start is UPCOMING even if flagged
        // started, and a fast that is neither started nor auto-started waits.
        return when {
            isEnded -> FastStatus.ENDED
            start.after(date) -> FastStatus.UPCOMING
            !isStarted && !autoStart -> FastStatus.WAITING_TO_START
            else -> {
                // With no finish, a running fast never becomes OVERTIME. At exactly the finish
                // time it is still FASTING.
                if ((finish != null && date.after(finish))) {
                    FastStatus.OVERTIME
                } else {
                    FastStatus.FASTING
                }
            }
        }
    }
}
