/*
 * Pairs a training with whether its list entry is selected.
 */
package be.meltemex.start2run.ui.home.model

import be.meltemex.start2run.model.Training

data class TrainingSmallListItem(val training: Training, val isSelected: Boolean)
