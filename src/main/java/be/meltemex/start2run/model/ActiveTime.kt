/*
 * Holds a start/stop pair as API strings and exposes each as a Long parsed by
 * DateTimeUtil.parseApiWayPointDate.
 */
package be.meltemex.start2run.model

import androidx.annotation.Keep
import be.meltemex.start2run.utils.DateTimeUtil
import com.google.gson.annotations.SerializedName

@Keep
data class ActiveTime(
    @SerializedName("start")
    val startApiFormatted: String,

    @SerializedName("stop")
    val stopApiFormatted: String

) {
    // Parsed timestamps, cached on first access
    private var startLazy: Long? = null
    private var stopLazy: Long? = null

    /**
     * The caches sit outside the constructor, so equals, hashCode and copy ignore them.
     */
    val start: Long get() = startLazy ?: DateTimeUtil.parseApiWayPointDate(startApiFormatted).also { startLazy = it }
    val stop: Long get() = stopLazy ?: DateTimeUtil.parseApiWayPointDate(stopApiFormatted).also { stopLazy = it }
}
