package be.meltemex.start2run.api.model

import okhttp3.ResponseBody

/**
 * The downloaded intro audio of a training together with the URL it came from.
 */
data class TrainingIntroResponse(val trainingIntroUrl: String, val responseBody: ResponseBody)
