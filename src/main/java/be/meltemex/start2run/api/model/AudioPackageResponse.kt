package be.meltemex.start2run.api.model

import okhttp3.ResponseBody

/**
 * The downloaded audio package zip with its Last-Modified header ("" when absent).
 */
data class AudioPackageResponse(val responseBody: ResponseBody, val lastModifiedValue: String)
