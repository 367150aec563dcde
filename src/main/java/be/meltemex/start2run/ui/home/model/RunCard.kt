/*
 * Models the home screen's run cards, either a free run or a training card whose training can
 * load, fail or lack connection.
 */
package be.meltemex.start2run.ui.home.model

import be.meltemex.start2run.model.Training

/**
 * Each subclass passes its own flag up, so any RunCard exposes loadingStartButton without a cast.
 */
sealed class RunCard(val loadingStartButton: Boolean) {
    data class FreeRunCard(val loadingStartButtonInternal: Boolean) : RunCard(loadingStartButtonInternal)

    data class TrainingCard(val training: Training?,
                            val schemeName: String?,
                            val trainingState: TrainingState,
                            val loadingStartButtonInternal: Boolean) : RunCard(loadingStartButtonInternal) {

        enum class TrainingState {
            LOADING,
            LOADED,
            NO_CONNECTION,
            ERROR
        }
    }
}
