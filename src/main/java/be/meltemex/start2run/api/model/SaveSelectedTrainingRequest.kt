/*
 * Gson body that sends the training id under the key selected_training_id.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class SaveSelectedTrainingRequest(@SerializedName("selected_training_id") val trainingId: Int)
