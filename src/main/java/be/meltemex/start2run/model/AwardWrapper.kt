/*
 * Groups an EarnedAward with its Award and a RunSession in one value.
 */
package be.meltemex.start2run.model

data class AwardWrapper(
    val earnedAward: EarnedAward,
    val award: Award,
    val runSession: RunSession
)
