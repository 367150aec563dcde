/*
 * Bundles a user with their medals and run sessions, and with flags for loading medals, loading
 * sessions, migrating history and unsaved sessions, into one value.
 */
package be.meltemex.start2run.model

data class ProfileData(
    val user: User,
    val medals: List<Award>,
    val loadingMedals: Boolean,
    val runSessions: List<RunSessionWayPointsWrapper>,
    val loadingRunSessions: Boolean,
    val migratingHistory: Boolean,
    val hasUnsavedRunSessions: Boolean
)
