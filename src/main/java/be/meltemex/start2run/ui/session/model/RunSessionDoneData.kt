package be.meltemex.start2run.ui.session.model

/**
 * Whether the run has ended, with the heart rate overview shown once it has.
 */
data class RunSessionDoneData(val done: Boolean, val maxHeartRate: Int?, val averageHeartRate: Float?)
