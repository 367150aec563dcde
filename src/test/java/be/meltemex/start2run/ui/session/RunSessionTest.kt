/*
 * Runs training 103 the way the run screen's view model starts it, with a Robolectric-built
 * TrainingBackgroundService bound in place of the real one. Time moves only by hand: startRun
 * swaps RxJava's computation scheduler for the clock, and tick advances that clock and the main
 * looper by one second together. runTraining103 feeds one GPS fix per tick until the view model
 * reports done. The tests then save the run online, save it for later and sync it, or, indoors,
 * type the distance. After a successful save the run must be on the backend and gone from the
 * local cache.
 */
package be.meltemex.start2run.ui.session

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.service.SyncService
import be.meltemex.start2run.service.TrainingBackgroundService
import be.meltemex.start2run.ui.session.viewmodel.RunSessionViewModel
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.TrainingSessionHelper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/** A run hosted by the background service as the run screen's view model starts it, with GPS fixes fed in. */
class RunSessionTest : AppTest() {
    /**
     * Moves only when tick advances it, so work on the computation scheduler advances in step with
     * the fixes.
     */
    private val clock = TestScheduler()

    /**
     * Undoes the scheduler override from startRun, so later tests get the normal computation
     * scheduler.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun outdoorDistanceTrainingRunsThroughSegmentsAndIsSaved() {
        val segmentChanges = mutableListOf<Pair<Int, String?>>()
        // Each change of segment index is recorded with the distance text shown at that moment;
        // the observer is attached before the first fix, so no change is missed.
        val vm = runTraining103 { it.activeSegmentIndexLiveData.observeForever { i -> segmentChanges += i to it.distanceLiveData.value } }
        // The jogging segment starts once the walk's 500 m are covered (the screen still shows the distance before it).
        assertEquals(segmentChanges.toString(), listOf(0, 1), segmentChanges.map { it.first }.distinct())
        // At 10 m per fix the switch comes after about 50 fixes; the pattern accepts 0.4 or 0.5
        // with either a point or a comma.
        assertTrue(segmentChanges.toString(), segmentChanges.first { it.first == 1 }.second!!.matches(Regex("0[.,][45] .*")))
        // Each segment keeps the distance covered in it alone (its row starts at the segment's limit).
        fun segmentDistances() = DataManager.getRunSessionsFromCache().subscribeOn(Schedulers.io()).blockingFirst().single().segments!!.map { it.distance }
        // The wait ends once the last row no longer holds its starting value of 2500.0.
        idleUntil { segmentDistances().last() != 2500.0 }
        // Rounding to the nearest 100 m absorbs the overshoot from 10 m steps: 510 becomes 500 and
        // 2490 becomes 2500.
        assertEquals(listOf(500, 2500), segmentDistances().map { (it / 100).roundToInt() * 100 })

        vm.onSaveClicked()
        // The save is taken as finished when loading has stopped and the coach has reached its
        // feedback state.
        idleUntil { vm.saveLoadingLiveData.value == false && vm.coachStateLiveData.value == RunSessionViewModel.CoachState.FEEDBACK }
        val saved = ApiManager.getRunSessions(1).subscribeOn(Schedulers.io()).blockingGet().data.first()
        assertEquals(103, saved.training?.id)
        // At least 3000 m: the 500 m walk plus the 2500 m jog.
        assertTrue(saved.distance >= 3000f)
        // A run saved online must not remain in the local cache.
        assertEquals(0, cachedRuns())
    }

    @Test
    fun runThatCannotBeSavedIsKeptAndSentBySync() {
        val vm = runTraining103 {}
        // The count is read while still online, to compare with the backend after the sync.
        val before = ApiManager.getRunSessions(1).subscribeOn(Schedulers.io()).blockingGet().data.size
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is kept so it can be restored after the offline attempt.
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network, the save must end in the SAVE error.
        connectivity.setActiveNetworkInfo(null)
        vm.onSaveClicked()
        idleUntil { vm.errorLiveData.value == RunSessionViewModel.Error.SAVE }
        // Saving for later must leave exactly one run in the cache.
        vm.onSaveLaterClicked()
        assertEquals(1, cachedRuns())

        connectivity.setActiveNetworkInfo(network)
        // With the network back, a started SyncService must empty the cache and add exactly one
        // run on the backend.
        Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        idleUntil { cachedRuns() == 0 }
        assertEquals(before + 1, ApiManager.getRunSessions(1).subscribeOn(Schedulers.io()).blockingGet().data.size)
    }

    @Test
    fun indoorRunTakesTheTypedDistance() {
        val vm = startRun(TrainingSessionType.INDOOR)
        // No fixes are fed indoors; the clock is ticked until the ready action is allowed, for at
        // most 60 seconds of test time.
        while (vm.canMarkAsReadyLiveData.value != true && clock.now(TimeUnit.SECONDS) < 60) tick()
        vm.onReadyClicked()
        idleUntil { vm.showDistanceInputLiveData.value != null }
        // The distance is typed with a decimal comma: 3,1 must be read as 3.1 km, which is saved
        // as 3100 m.
        vm.onDistanceInputChanged("3,1")
        vm.onDistanceEntered()
        idleUntil { vm.doneLiveData.value?.done == true }
        vm.onSaveClicked()
        idleUntil { vm.coachStateLiveData.value == RunSessionViewModel.CoachState.FEEDBACK }
        val saved = ApiManager.getRunSessions(1).subscribeOn(Schedulers.io()).blockingGet().data.first()
        assertEquals("indoor", saved.type)
        assertEquals(3100f, saved.distance)
    }

    private fun tick() {
        // The Rx clock and the main looper move by the same second, so timers and posted UI work
        // agree on elapsed time.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Counts cached runs from the first emission of the cache stream.
     */
    private fun cachedRuns() = DataManager.getRunSessionsFromCache().subscribeOn(Schedulers.io()).blockingFirst().size

    /** Runs seed training 103 (500 m walking, then 2500 m jogging) outdoors to its end, with [observe] set first. */
    private fun runTraining103(observe: (RunSessionViewModel) -> Unit): RunSessionViewModel {
        val vm = startRun(TrainingSessionType.OUTDOOR)
        observe(vm)

        // Fixes every second, 10 m further north each, until the run is done.
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var step = 0
        // The 600-fix cap limits movement to 6000 m, twice the training's 3000 m, so a run that
        // never finishes fails the assertion below instead of looping forever.
        while (vm.doneLiveData.value?.done != true && step < 600) {
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // step++ yields the old value, so the first fix is exactly at 51.0 and fix 50 is
                // 500 m further north.
                latitude = 51.0 + step++ * 10 / 111_320.0; longitude = 4.0; accuracy = 5f; speed = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            tick()
        }
        assertTrue("run not done after $step fixes", vm.doneLiveData.value?.done == true)
        return vm
    }

    /** Seed training 103 started as the run screen's view model starts it, hosted by the background service, no speech. */
    private fun startRun(type: TrainingSessionType): RunSessionViewModel {
        logIn()
        PreferencesHelper.saveTrainingInstructionsEnabled(false)
        // Both location permissions are granted before the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Set before the service and view model exist, so computation-scheduler work they create
        // afterwards runs on clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val service = Robolectric.buildService(TrainingBackgroundService::class.java).create().get()
        // A bind to this component now receives the built service's binder, so the view model is
        // connected to service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrainingBackgroundService::class.java), service.onBind(Intent()))

        val vm = RunSessionViewModel(TrainingSessionHelper(app), 103, type, null, BLEConnectionHelper.getInstance())
        // Robolectric does not run started services itself, so the test waits for the view model's
        // start request and then hands it to the built service.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        return vm
    }
}
