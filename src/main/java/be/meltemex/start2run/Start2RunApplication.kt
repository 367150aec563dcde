/*
 * Application startup. The reporting libraries get their keys from string resources, and the app's
 * helpers and managers are initialized one after another. An anonymous lifecycle listener passes
 * activity creation and destruction on to ActivityProvider and ignores the other callbacks.
 */
package be.meltemex.start2run

import android.app.Activity
import android.app.Application
import android.os.Bundle
import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.database.DatabaseManager
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.utils.ActivityProvider
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.AppsFlyerHelper
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.CoachAssetsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.RefreshAudioFilesHelper
import be.meltemex.start2run.utils.ResourceProvider
import com.apptentive.android.sdk.Apptentive
import com.apptentive.android.sdk.ApptentiveConfiguration
import com.bugsnag.android.Bugsnag

/**
 * The application class named in the manifest: sets up the reporting services and every singleton
 * once, before the first activity, and keeps ActivityProvider fed with the running activities.
 */
class Start2RunApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Bugsnag starts before the other initializers, so it can report crashes thrown by any of
        // them.
        Bugsnag.init(this, getString(R.string.bugsnag_api_key))
        Apptentive.register(this, ApptentiveConfiguration(getString(R.string.apptentive_key), getString(R.string.apptentive_signature)))

        // Each helper gets the Application as its context, which lives as long as the process,
        // unlike an activity; CoachAssetsHelper.init is the only call made without it.
        PreferencesHelper.init(this)
        ResourceProvider.init(this)
        DatabaseManager.init(this)
        ApiManager.init(this)
        DataManager.init(this)
        AnalyticsHelper.init(this)
        AppsFlyerHelper.init(this)
        ImageLoader.init(this)
        BLEConnectionHelper.init(this)
        RefreshAudioFilesHelper.init(this)
        CoachAssetsHelper.init()

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Activities are added on creation and removed only on destruction, so
            // ActivityProvider also holds activities that are stopped but still alive.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = ActivityProvider.addActivity(activity)
            override fun onActivityDestroyed(activity: Activity) = ActivityProvider.removeActivity(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
