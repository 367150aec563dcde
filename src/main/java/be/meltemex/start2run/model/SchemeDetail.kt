/*
 * Pairs one scheme with its list of trainings.
 */
package be.meltemex.start2run.model

data class SchemeDetail(
        val scheme: Scheme,
        val trainings: List<Training>)
