/*
 * Lists the events that trigger spoken coaching, each tied to the string identifier used when
 * sentences are requested or matched from the API. Outdoor and indoor variants exist for status
 * updates and random encouragement, and every zone has a plain and an exact form.
 * shouldPlayInMutedState defaults to false; SESSION_RESULT_FINISH is the only entry that sets it
 * true.
 */
package be.meltemex.start2run.service.model.speech

enum class SpeechEvent(
    val apiValue: String,
    val shouldPlayInMutedState: Boolean = false
) {
    INTRODUCTION(
        "introduction"
    ),
    STATUS_UPDATE("status_update_outdoor"),
    STATUS_UPDATE_INDOOR("status_update_indoor"),
    COUNTDOWN(
        "countdown"
    ),
    SESSION_START_TIME(
        "session_start_time"
    ),
    SESSION_START_DISTANCE(
        "session_start_distance"
    ),
    SESSION_START(
        "session_start"
    ),
    SESSION_PAUSE(
        "session_pause"
    ),
    SESSION_RESUME(
        "session_resume"
    ),
    SESSION_END(
        "session_end"
    ),
    SESSION_RESULT_FINISH(
        "session_result_finish", shouldPlayInMutedState = true
    ),
    SESSION_RESULT_STATS(
        "session_result_stats"
    ),
    SECTION_WALK(
        "section_walk"
    ),
    SECTION_RUN(
        "section_run"
    ),
    SECTION_ZONE1(
        "section_zone1"
    ),
    SECTION_ZONE1_EXACT(
        "section_zone1_exact"
    ),
    SECTION_ZONE2(
        "section_zone2"
    ),
    SECTION_ZONE2_EXACT(
        "section_zone2_exact"
    ),
    SECTION_ZONE3(
        "section_zone3"
    ),
    SECTION_ZONE3_EXACT(
        "section_zone3_exact"
    ),
    SECTION_ZONE4(
        "section_zone4"
    ),
    SECTION_ZONE4_EXACT(
        "section_zone4_exact"
    ),
    SECTION_ZONE5(
        "section_zone5"
    ),
    SECTION_ZONE5_EXACT(
        "section_zone5_exact"
    ),
    RANDOM_ENCOURAGEMENT(
        "random_encouragement_outdoor"
    ),
    RANDOM_ENCOURAGEMENT_INDOOR(
        "random_encouragement_indoor"
    ),
    TIP(
        "tip"
    );

    companion object {
        /**
         * Matches on apiValue rather than the enum constant name, ignoring case, so
         * "Session_Start" returns SESSION_START; an unknown value returns null.
         */
        fun findByName(name: String): SpeechEvent? {
            return SpeechEvent.values().find { it.apiValue.equals(name, ignoreCase = true) }
        }
    }
}
