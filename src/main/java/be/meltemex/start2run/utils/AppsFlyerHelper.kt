/*
 * Starts AppsFlyer tracking once and gathers three device identifiers into one AppsFlyerData. The
 * application calls init, whose constructor initialises the AppsFlyer SDK with the key from string
 * resources and starts tracking. Later callers use getInstance and subscribe to getAppsFlyerData.
 */
package be.meltemex.start2run.utils

import android.app.Application
import android.content.Context
import be.meltemex.start2run.R
import be.meltemex.start2run.model.AppsFlyerData
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.Single
import io.reactivex.functions.Function3

class AppsFlyerHelper(private val context: Context){

    companion object {
        /**
         * Null until init runs, and getInstance throws IllegalStateException while it is null. A
         * second init call replaces the helper and runs the SDK setup again.
         */
        private var instance: AppsFlyerHelper? = null

        fun init(application: Application) {
            instance = AppsFlyerHelper(application)
        }

        fun getInstance(): AppsFlyerHelper = instance
                ?: throw IllegalStateException("Init must be called from the application class before calling getInstance.")
    }

    init {
        val conversionDataListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {}

            override fun onConversionDataFail(errorMessage: String?) {}

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {}

            override fun onAttributionFailure(errorMessage: String?) {}
        }
        AppsFlyerLib.getInstance().init(context.getString(R.string.appsflyer_dev_key), conversionDataListener, context)
        AppsFlyerLib.getInstance().startTracking(context)
    }

    /**
     * No lookup here sets a scheduler, so each one runs on the subscriber's thread when
     * subscribed. A thrown error or null id becomes "", so zip still emits one AppsFlyerData with
     * the AppsFlyer UID, the Google advertising ID and the Huawei advertising ID.
     */
    fun getAppsFlyerData(): Single<AppsFlyerData> {

        val appsFlyerUIdSingle = Single.fromCallable {
            AppsFlyerLib.getInstance().getAppsFlyerUID(context)
        }.onErrorReturn { "" }

        val googleAdvertisingIdSingle = Single.fromCallable {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        }.onErrorReturn { "" }

        val openAdvertisingIdSingle = Single.fromCallable {
            com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).id
        }.onErrorReturn { "" }

        return Single.zip(appsFlyerUIdSingle, googleAdvertisingIdSingle, openAdvertisingIdSingle, Function3 { appsFlyerUId: String, googleAdvertisingId: String, openAdvertisingId: String ->
            AppsFlyerData(appsFlyerUId, googleAdvertisingId, openAdvertisingId)
        })
    }
}
