/*
 * Builds the settings record from a loosely typed map; any key that is missing or not a Boolean
 * falls back to a default.
 */
package app.fasting

data class Config(
        val autoStartFast: Boolean,
        val allowNotifications: Boolean,
        val showBarNotification: Boolean
) {

    companion object {
        fun fromMap(map: Map<*, *>): Config {
            val autoStart = map["autoStartFast"] as? Boolean
            val allowNotifications = map["allowNotifications"] as? Boolean
            val showBarNotification = map["showBarNotification"] as? Boolean
            // Auto-start defaults to off, while both notification flags default to on.
            return Config(
                    autoStart ?: false,
                    allowNotifications ?: true,
                    showBarNotification ?: true
            )
        }
    }
}
