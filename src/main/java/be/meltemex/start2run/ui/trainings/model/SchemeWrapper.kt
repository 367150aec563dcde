/*
 * Pairs a scheme with a flag marking the currently selected scheme.
 */
package be.meltemex.start2run.ui.trainings.model

import be.meltemex.start2run.model.Scheme

data class SchemeWrapper(
    val scheme: Scheme,
    val isActive: Boolean,
)
