/*
 * Pairs a training with the flag the adapter uses to highlight rows.
 */
package be.meltemex.start2run.ui.trainings.model

import be.meltemex.start2run.model.Training

data class TrainingWrapper(
    val training: Training,
    val isActive: Boolean,
)
