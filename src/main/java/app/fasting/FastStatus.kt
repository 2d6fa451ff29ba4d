/*
 * Lists the states a fast can be in when it is judged at a given moment.
 */
package app.fasting

enum class FastStatus {
    UPCOMING,
    WAITING_TO_START,
    FASTING,
    OVERTIME,
    ENDED
}
