/*
 * Shows a saved run's route on a map. The session id comes from the launch intent and keys the
 * view model, whose loading, close and way-point LiveData drive the screen. The map arrives
 * asynchronously and the way points arrive through LiveData, in either order. Each handler stores
 * its value and calls updateMap, which draws only once both are present.
 */
package be.meltemex.start2run.ui.history.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.RunSessionWayPoint
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.history.viewmodel.SavedRunMapViewModel
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.views.map.Map
import kotlinx.android.synthetic.main.activity_saved_run_map.*

class SavedRunMapActivity : BaseActivity() {

	companion object {
		private const val EXTRA_RUN_SESSION_ID = "runSessionId"

		/**
		 * Builds the launch intent. onCreate reads the id back and uses 0 if the extra is missing.
		 */
		fun getIntent(context: Context,
		              runSessionId: Int): Intent =
				Intent(context, SavedRunMapActivity::class.java).apply {
					putExtra(EXTRA_RUN_SESSION_ID, runSessionId)
				}
	}

	private lateinit var viewModel: SavedRunMapViewModel
	private var map: Map? = null
	private var wayPoints: List<RunSessionWayPoint>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_saved_run_map)
		// Model
		val runSessionId = intent.getIntExtra(EXTRA_RUN_SESSION_ID, 0)
		viewModel = ViewModelProvider(this, SavedRunMapViewModel.Factory(runSessionId))
				.get(SavedRunMapViewModel::class.java)
		onViewModelReady(viewModel)
		viewModel.loadingLiveData.observe(this) { loading -> onLoadingChanged(loading) }
		viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
		viewModel.wayPointsLiveData.observe(this) { wayPoints -> onWayPointsChanged(wayPoints) }
		// Close button
		buttonClose.setOnClickListener { viewModel.onCloseClicked() }
		// Map
		mapView.onCreate(savedInstanceState)
		// The map may be ready before or after the way points; updateMap copes with both orders.
		mapView.getMapAsync { googleMap ->
			map = googleMap
			updateMap()
		}
	}

	override fun onResume() {
		super.onResume()
		// MapView needs the activity's lifecycle calls forwarded, with onCreate already passed the
		// saved state.
		mapView.onResume()
	}

	override fun onPause() {
		super.onPause()
		mapView.onPause()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		mapView.onSaveInstanceState(outState)
	}

	override fun onDestroy() {
		super.onDestroy()
		mapView.onDestroy()
	}

	private fun onLoadingChanged(isLoading: Boolean) {
		viewLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
	}

	private fun onCloseScreen() {
		finish()
	}

	// Map
	private fun onWayPointsChanged(wayPoints: List<RunSessionWayPoint>) {
		this.wayPoints = wayPoints
		updateMap()
	}

	private fun updateMap() {
		// Returns until both values are set, so whichever arrives second triggers the drawing.
		val map = map ?: return
		val wayPoints = wayPoints ?: return
		// Clearing first means a new way-point list replaces the drawn route instead of adding a
		// second polyline.
		map.clear()
		// One LatLng per way point, in list order, so the line follows the recorded order.
		val positions = wayPoints.map { LatLng(it.latitude, it.longitude) }
		// An empty list leaves the map cleared, with no line drawn and no camera move.
		if (positions.isNotEmpty()) {
			map.addPolyline(positions,
					resources.getDimension(R.dimen.polyline_size),
					color = ContextCompat.getColor(this, IntensityLevel.JOGGING.colorRes))
			// Fit the camera to the route once the map view has been laid out
			mapView.post {
				map.moveCamera(positions, resources.getDimensionPixelSize(R.dimen.spacing_large))
				map.setMaxZoom(17f)
			}
		}
	}

}
