/*
 * Flattens the three maps into one private preferences file on each handover and rebuilds them on
 * every read. config, currentPlan and currentFast each rescan all stored entries, so they always
 * show the last commit. currentFast reads config first, because its autoStartFast value is passed
 * into the fast. Until updateContext has run, reads see empty sections.
 */
package fasting

import android.content.Context
import android.content.SharedPreferences
import app.fasting.Config
import app.fasting.Fast
import app.fasting.Plan

/**
 * Keeps the fast, plan and config that the Flutter side hands over in the app's SharedPreferences,
 * so that a receiver or widget woken in a new process reads what was last stored. Each value is
 * stored as "section.key" with a one-letter type tag, so Int, Long, Double, String and Boolean
 * read back with their own types.
 */
class FastingRepository private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("fasting_repository", Context.MODE_PRIVATE)

    val config: Config
        get() = Config.fromMap(section("config"))

    val currentPlan: Plan
        get() = Plan.fromMap(section("plan"))

    val currentFast: Fast?
        get() = Fast.fromMap(section("fast"), config.autoStartFast)

    /** Replaces everything stored before with the "fast", "plan" and "config" maps. */
    fun updateContext(context: Map<String, Map<String, Any?>>) {
        // Clearing first means a key missing from the new context does not survive from the
        // previous one, so an empty "fast" map leaves no fast.
        val editor = prefs.edit().clear()
        for (section in listOf("fast", "plan", "config")) {
            for ((key, value) in context[section].orEmpty()) {
                val tag = when (value) {
                    is Int -> "I"
                    is Long -> "L"
                    is Double -> "D"
                    is Boolean -> "B"
                    is String -> "S"
                    else -> continue
                }
                // For example, Long 1000 under "start" in "fast" becomes key "fast.start" with
                // value "L1000".
                editor.putString("$section.$key", tag + value)
            }
        }
        // commit writes synchronously, so a receiver or widget started right after the handover
        // reads the new values.
        editor.commit()
    }

    private fun section(name: String): Map<String, Any> {
        val result = HashMap<String, Any>()
        for ((key, stored) in prefs.all) {
            // The dot in the prefix keeps one section from matching a longer name that begins with
            // the same letters.
            if (!key.startsWith("$name.") || stored !is String) continue
            val text = stored.substring(1)
            // The first character picks the type. "B" parses to true only for "true" in any case,
            // and "S" or any other tag returns the text unchanged.
            result[key.substring(name.length + 1)] = when (stored[0]) {
                'I' -> text.toInt()
                'L' -> text.toLong()
                'D' -> text.toDouble()
                'B' -> text.toBoolean()
                else -> text
            }
        }
        return result
    }

    companion object {
        @Volatile
        private var instance: FastingRepository? = null

        /**
         * Double-checked locking over the volatile field builds at most one instance per process.
         * Only the first caller's application context is kept.
         */
        fun getInstance(context: Context): FastingRepository =
            instance ?: synchronized(this) {
                instance ?: FastingRepository(context).also { instance = it }
            }
    }
}
