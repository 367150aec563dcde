package be.meltemex.start2run.utils

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

class PowerManagerHelper(private val context: Context) {

    /**
     * True when the app is exempt from battery optimizations. Before API 23 there are none.
     */
    fun isIgnoringBatteryOptimizations(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    /**
     * The battery level in percent (0-100).
     */
    fun getBatteryPercentage(): Int {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        return batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    }

}
