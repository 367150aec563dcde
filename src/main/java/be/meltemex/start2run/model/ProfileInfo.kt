/*
 * Pairs a user with a list of awards in one immutable value.
 */
package be.meltemex.start2run.model

data class ProfileInfo(
    val user: User,
    val awards: List<Award>
)
