/*
 * Covers the saved-run screens with native graphics, so views really draw into bitmaps. saveRun
 * logs in and saves a six-point outdoor run, by default started ten minutes before now. overview
 * opens that run's overview screen and waits for list items. The tests check the overview rows and
 * start date, distance formatting, the route colour on the map, deletion through two dialogs, and
 * sharing a rendered picture through a chooser. Reflection reads private fields, and sampled
 * pixels confirm the drawn colours.
 */
package be.meltemex.start2run.ui.history

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.extensions.formatOneDecimal
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.UnsavedHeartBeatData
import be.meltemex.start2run.model.UnsavedRunSession
import be.meltemex.start2run.model.UnsavedRunSessionWayPoint
import be.meltemex.start2run.ui.history.activity.SavedRunMapActivity
import be.meltemex.start2run.ui.history.activity.SavedRunOverviewActivity
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_AWARDS
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_CHART
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_HEADER
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_INFO
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_MAP
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_SEGMENT
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter.Companion.VIEW_TYPE_STATISTICS
import be.meltemex.start2run.ui.session.activity.ShareActivity
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.views.map.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Saved runs: a run saved through DataManager.saveRunSession, which uploads its traces, then opened as from the profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SavedRunTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The default start is 600 000 ms, which is ten minutes, before now.
     */
    private fun saveRun(t0: Long = System.currentTimeMillis() - 600_000): RunSession {
        logIn()
        // Six points one minute apart, each 0.001 degree further in latitude and longitude, with
        // heart rates from 140 to 145.
        val points = (0..5).map { UnsavedRunSessionWayPoint(51.05 + it * 0.001, 3.72 + it * 0.001, 10.0, t0 + it * 60_000L, false, 3f, 140 + it) }
        // The 360 s duration matches the 360 000 ms between start and end. The heart samples reuse
        // each point's rate and time; every point has a rate set, so heartRate!! holds.
        val run = UnsavedRunSession(101, 1200f, 360, 3.3f, 142f, 145, 80, true, t0, t0 + 360_000, null, null, null, UnsavedRunSession.TYPE_OUTDOOR,
            points, emptyMap(), emptyList(), 2, listOf(t0 to t0 + 360_000L), points.map { UnsavedHeartBeatData(it.heartRate!!, 0.0, it.time) }, null, null)
        // The blocking save runs inside offMain, as every blocking data call in this file does.
        return offMain { DataManager.saveRunSession(run).blockingGet() }
    }

    private fun overview(run: RunSession): Pair<SavedRunOverviewActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(SavedRunOverviewActivity::class.java, SavedRunOverviewActivity.getIntent(app, run.id)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewSavedRunOverview)
        // ?: 0 treats a list whose adapter is not set yet as empty.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return activity to list
    }

    @Test
    fun overviewShowsTheRunWithItsDownloadedTracesAndStartDate() {
        val t0 = System.currentTimeMillis() - 600_000
        // A lambda, so each call recounts the .json.gz files in the JVM temp directory.
        val tempTraces = { File(System.getProperty("java.io.tmpdir")).list()!!.count { it.endsWith(".json.gz") } }
        val tracesBefore = tempTraces()
        val run = saveRun(t0)
        // The traces are uploaded from gzipped temp files, which go once sent
        idleUntil { tempTraces() == tracesBefore }
        val (_, list) = overview(run)
        // The expected date line is built from the same t0 the run was saved with, through the
        // same string resource and formatters.
        assertTrue(texts(list).contains(app.getString(R.string.trainingSession_date_time, DateTimeUtil.formatDate(t0), DateTimeUtil.formatTime(t0))))
        // Collects the view type of every adapter position in order.
        val types = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }
        // map, info, statistics, the heart-rate chart from the downloaded trace, the course's four segments (titles and medals left out)
        assertEquals(listOf(VIEW_TYPE_MAP, VIEW_TYPE_INFO, VIEW_TYPE_STATISTICS, VIEW_TYPE_CHART, VIEW_TYPE_SEGMENT, VIEW_TYPE_SEGMENT, VIEW_TYPE_SEGMENT, VIEW_TYPE_SEGMENT), types.filter { it != VIEW_TYPE_HEADER && it != VIEW_TYPE_AWARDS })
    }

    /**
     * The kilometres pattern is filled with "2.3" for 2300 m.
     */
    @Test
    fun distanceKeepsItsLastTenth() {
        // 2.3 as a Float lies just under 2.3, which rounding down must not turn into 2.2
        assertEquals(ResourceProvider.getKilometersString().format("2.3"), 2300.formatDistance())
    }

    @Test
    fun mapDrawsTheWholeRoute() {
        val run = saveRun()
        val activity = Robolectric.buildActivity(SavedRunMapActivity::class.java, SavedRunMapActivity.getIntent(app, run.id)).setup().get()
        val mapView = activity.findViewById<MapView>(R.id.mapView)
        // The route counts as drawn once the jogging intensity colour appears among the map's
        // pixels.
        val colour = ContextCompat.getColor(app, IntensityLevel.JOGGING.colorRes)
        // drawn() renders the map again on each check, so the wait ends at the first frame that
        // contains the route colour.
        idleUntil { hasColour(drawn(mapView), colour) }
    }

    @Test
    fun deleteAfterConfirmingRemovesTheRunAndClosesTheScreen() {
        val run = saveRun()
        val (activity, _) = overview(run)
        // Options, then delete in the first dialog, then confirm in the second. The looper is
        // idled in between, so each dialog exists before its button is looked up.
        activity.onOptionsClicked()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonDelete).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonPositive).performClick()
        idleUntil { activity.isFinishing }
        // Reads page 1 of the runs straight from ApiManager and requires that none has the deleted
        // run's id.
        assertTrue(offMain { ApiManager.getRunSessions(1).blockingGet() }.data!!.none { it.id == run.id })
    }

    @Test
    fun shareRendersTheRunAndHandsTheImageToAChooser() {
        val run = saveRun()
        // The route for the share screen comes from the way points read back from the saved run.
        val wayPoints = offMain { DataManager.getSavedRunOverviewData(run.id).blockingGet() }.runSessionWayPoints!!.map { LatLng(it.latitude, it.longitude) }
        val activity: Activity = Robolectric.buildActivity(ShareActivity::class.java, ShareActivity.getIntent(app, run, wayPoints)).setup().get()
        val preview = activity.findViewById<ImageView>(R.id.imageViewPreview)
        // Waits until backgrounds are listed and the preview holds a drawable.
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewBackgrounds).adapter!!.itemCount > 0 && preview.drawable != null }
        activity.findViewById<View>(R.id.buttonShare).performClick()
        var started: Intent? = null
        // The assignment sits inside the condition because nextStartedActivity removes the intent,
        // so a second read would miss it.
        idleUntil { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The image travels as EXTRA_STREAM on the intent wrapped inside the chooser.
        val stream = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The share view is never attached to a window: its value columns keep their widths and the route shows
        val shareView = activity.field("viewModel").field("shareHelper").field("view") as View
        // 1.2 is the 1200 m run in kilometres with one decimal.
        assertEquals(1.2f.formatOneDecimal(), shareView.findViewById<TextView>(R.id.textViewDistance).text.toString())
        assertTrue(listOf(R.id.textViewSpeed, R.id.textViewTime, R.id.textViewDistance).all { shareView.findViewById<View>(it).width > 0 })
        // The preview bitmap must hold the track line colour, which shows the route was drawn into
        // the shared picture.
        assertTrue(hasColour((preview.drawable as BitmapDrawable).bitmap, ContextCompat.getColor(app, R.color.run_track_line)))
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and !! fails on
     * a null field value.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /**
     * Samples every second pixel in both directions, a quarter of the pixels, and needs an exact
     * ARGB match.
     */
    private fun hasColour(bitmap: Bitmap, colour: Int) = (0 until bitmap.width step 2).any { x -> (0 until bitmap.height step 2).any { bitmap.getPixel(x, it) == colour } }

    /**
     * A zero width or height is raised to 1, since createBitmap refuses empty sizes, for example
     * before the view is laid out.
     */
    private fun drawn(view: View): Bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
