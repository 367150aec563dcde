package be.meltemex.start2run.model

import android.os.Build
import java.util.Locale

class RunSessionMeta {
    companion object {
        const val META_APP_NAME = "app_name"
        const val META_APP_VERSION_NAME = "app_version_name"
        const val META_APP_VERSION_CODE = "app_build_number"
        const val META_PLATFORM = "platform"
        const val META_DEVICE_MODEL = "device_model"
        const val META_DEVICE_OS_VERSION = "device_os_version"
        const val META_DEVICE_COUNTRY = "device_country"
        const val META_BATTERY_START = "battery_level_start"
        const val META_BATTERY_END= "battery_level_end"
        const val META_BATTERY_SAVER_ENABLED = "battery_saver_enabled"
        const val META_MEMORY_WARNING = "memory_warning"
        const val META_RECOVERED = "recovered"
        const val META_TREADMILL = "treadmill"

        /**
         * Builds the base metadata for a run session. The model is prefixed with the manufacturer
         * unless it already starts with it, ignoring case: "Pixel 5" from "Google" gives "Google
         * Pixel 5", but "google Pixel" stays as is. App name, battery, recovered and treadmill
         * keys are not filled here. The map is mutable, so callers can add them.
         */
        fun createDefault(): MutableMap<String, String> {
            val deviceManufacturer = Build.MANUFACTURER
            val deviceModel = Build.MODEL

            return mutableMapOf(
                    META_APP_VERSION_NAME to "4.10.1",
                    META_APP_VERSION_CODE to "1630",
                    META_PLATFORM to "android",
                    META_DEVICE_MODEL to if (!deviceModel.startsWith(deviceManufacturer, true)) "$deviceManufacturer $deviceModel" else deviceModel,
                    META_DEVICE_OS_VERSION to Build.VERSION.SDK_INT.toString(),
                    META_DEVICE_COUNTRY to Locale.getDefault().country,
                    META_MEMORY_WARNING to "false"
            )
        }
    }
}
