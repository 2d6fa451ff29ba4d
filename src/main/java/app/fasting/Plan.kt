/*
 * Builds a plan from a loosely typed map. Missing or mistyped fields become 0, an empty uid, the
 * name "Flexi" or a zero duration.
 */
package app.fasting

data class Plan(
        val id: Int,
        val uid: String,
        val name: String,
        val duration: Double
) {
    companion object {
        fun fromMap(map: Map<*, *>): Plan {
            val id = map["id"] as? Int
            val uid = map["uid"] as? String
            val name = map["name"] as? String
            // The duration value comes from the durationSeconds key.
            val durationSeconds = map["durationSeconds"] as? Double
            return Plan(
                    id ?: 0,
                    uid ?: "",
                    name ?: "Flexi",
                    durationSeconds ?: 0.0
            )
        }
    }
}
