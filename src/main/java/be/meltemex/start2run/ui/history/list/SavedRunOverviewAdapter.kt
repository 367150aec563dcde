/*
 * Builds the rows of a saved run's overview screen, with one view holder class for each of the
 * seven view types. onCreateViewHolder picks the holder from the item's view type constant, and
 * bind casts the item to the type that holder expects. The map, info and awards holders forward
 * taps to the listener given to the adapter. The map holder gets its map asynchronously, so it
 * draws the route either when bind runs or when the map arrives, whichever comes last. When a map
 * row is recycled, its drawn content is cleared.
 */
package be.meltemex.start2run.ui.history.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.formatBpm
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.extensions.formatKilometerPerHour
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.EarnedAward
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.meltemex.start2run.ui.history.model.HeartRateStatsListItem
import be.meltemex.start2run.ui.history.model.RunSessionStatsListItem
import be.meltemex.start2run.ui.trainings.model.SegmentWrapper
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.views.map.Map
import be.meltemex.start2run.views.map.MapType
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem
import kotlinx.android.synthetic.main.list_item_chart.view.chart
import kotlinx.android.synthetic.main.list_item_chart.view.textViewAvgBpm
import kotlinx.android.synthetic.main.list_item_chart.view.textViewMaxBpm
import kotlinx.android.synthetic.main.list_item_header.view.textTitle
import kotlinx.android.synthetic.main.list_item_saved_run_session_awards.view.recyclerViewMedals
import kotlinx.android.synthetic.main.list_item_saved_run_session_info.view.buttonOptions
import kotlinx.android.synthetic.main.list_item_saved_run_session_info.view.textDateTime
import kotlinx.android.synthetic.main.list_item_saved_run_session_info.view.textName
import kotlinx.android.synthetic.main.list_item_saved_run_session_map.view.imagePlaceholder
import kotlinx.android.synthetic.main.list_item_saved_run_session_map.view.mapView
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewAverageHeartRate
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewAverageHeartRateHeader
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewDistance
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewEnergy
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewMaxHeartRate
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewMaxHeartRateHeader
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewSpeed
import kotlinx.android.synthetic.main.list_item_saved_run_session_statistics.view.textViewTime
import kotlinx.android.synthetic.main.list_item_segment.view.imageIndicator
import kotlinx.android.synthetic.main.list_item_segment.view.imageLineIndicator
import kotlinx.android.synthetic.main.list_item_segment.view.textDuration
import kotlinx.android.synthetic.main.list_item_segment.view.textIntensity

class SavedRunOverviewAdapter(
    private val listener: SavedRunOverviewAdapterListener
) : BaseAdapter() {

    /**
     * Extends EarnedAwardAdapterListener so the same listener object can be handed straight to the
     * nested EarnedAwardAdapter in AwardsViewHolder, as well as receiving the map and options
     * taps.
     */
    interface SavedRunOverviewAdapterListener : EarnedAwardAdapter.EarnedAwardAdapterListener {
        fun onMapClicked()
        fun onOptionsClicked()
    }

    /**
     * The item list must pair each constant with the matching payload type (for example
     * VIEW_TYPE_MAP with RunSessionWayPointsWrapper), because bind casts the payload based on the
     * holder that was created for that view type.
     */
    companion object {
        const val VIEW_TYPE_MAP = 0
        const val VIEW_TYPE_INFO = 1
        const val VIEW_TYPE_HEADER = 2
        const val VIEW_TYPE_STATISTICS = 3
        const val VIEW_TYPE_AWARDS = 4
        const val VIEW_TYPE_SEGMENT = 5
        const val VIEW_TYPE_CHART = 6
    }

    /**
     * Any view type outside 0 to 6 throws IllegalStateException through error() rather than
     * returning a default holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_MAP -> MapViewHolder.create(parent, listener)
            VIEW_TYPE_INFO -> InfoViewHolder.create(parent, listener)
            VIEW_TYPE_HEADER -> HeaderViewHolder.create(parent)
            VIEW_TYPE_STATISTICS -> StatisticsViewHolder.create(parent)
            VIEW_TYPE_AWARDS -> AwardsViewHolder.create(parent, listener)
            VIEW_TYPE_SEGMENT -> SegmentViewHolder.create(parent)
            VIEW_TYPE_CHART -> ChartViewHolder.create(parent)
            else -> error("Invalid view type $viewType")
        }
    }

    /**
     * The casts are unchecked against the payload, so a payload of the wrong type or a null
     * payload throws ClassCastException here. For the List cast, only the List type is checked at
     * runtime; the element type is erased, so a wrong element fails later inside
     * EarnedAwardAdapter.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is MapViewHolder -> holder.bind(item as RunSessionWayPointsWrapper)
            is InfoViewHolder -> holder.bind(item as RunSession)
            is HeaderViewHolder -> holder.bind(item as String)
            is StatisticsViewHolder -> holder.bind(item as RunSessionStatsListItem)
            is AwardsViewHolder -> holder.bind(item as List<EarnedAward>)
            is SegmentViewHolder -> holder.bind(item as SegmentWrapper)
            is ChartViewHolder -> holder.bind(item as HeartRateStatsListItem)
        }
    }

    /**
     * Only map rows need cleanup. Clearing the map before reuse stops a recycled row from briefly
     * showing another run's route.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is MapViewHolder -> holder.recycleView()
        }
    }

    class MapViewHolder(
        view: View,
        private val listener: SavedRunOverviewAdapterListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Stays null until the getMapAsync callback delivers the map, so every use of it is
         * null-safe.
         */
        private var map: Map? = null

        /**
         * Set by bind. The async map callback checks isInitialized on it so it only draws once a
         * run has been bound.
         */
        private lateinit var runSessionWayPointsWrapper: RunSessionWayPointsWrapper

        /**
         * onCreate(null) starts the map view with no saved state. The two paths cover both orders
         * of events: if bind runs first, updateMapData only sets visibility because map is null,
         * and the callback draws the route later; if the map arrives first, bind draws it
         * directly.
         */
        init {
            itemView.mapView.onCreate(null)
            itemView.mapView.getMapAsync {
                map = it
                map?.setOnMapClickListener { listener.onMapClicked() }

                if (::runSessionWayPointsWrapper.isInitialized) {
                    updateMapData()
                }
            }
        }

        fun bind(runSessionWayPointsWrapper: RunSessionWayPointsWrapper) {
            this.runSessionWayPointsWrapper = runSessionWayPointsWrapper
            updateMapData()
            // The placeholder image is loaded on every bind, even when a route exists. In that
            // case it is only hidden, so it is ready if the holder is later rebound to a run
            // without way points.
            ImageLoader.loadImage(itemView.imagePlaceholder, runSessionWayPointsWrapper.runSession.coach.theme.assets.runPlaceholder, placeholderRes = R.drawable.ic_logo_placeholder, transformation = ImageLoader.Transformation.Crop)
        }

        fun recycleView() {
            clearMap()
        }

        /**
         * hasData is false for both a null and an empty way point list. In that case the map is
         * hidden, the placeholder is shown and the map is cleared, so no route from an earlier
         * bind stays on screen.
         */
        private fun updateMapData() {
            val hasData = !runSessionWayPointsWrapper.runSessionWayPoints.isNullOrEmpty()

            itemView.mapView.visibility = if (hasData) View.VISIBLE else View.GONE
            itemView.imagePlaceholder.visibility = if (hasData) View.GONE else View.VISIBLE

            if (!hasData) {
                clearMap()
            } else {
                // If the map has not arrived yet, nothing is drawn here. The init callback repeats
                // this call once the map is ready.
                map?.let { map ->
                    map.clear()
                    val points = runSessionWayPointsWrapper.runSessionWayPoints
                        ?.map { LatLng(it.latitude, it.longitude) }
                        .orEmpty()

                    if (points.isNotEmpty()) {
                        // The line width comes from a dimension resource, already converted to
                        // pixels by getDimension, and it always uses the jogging intensity colour
                        // regardless of the run's segments.
                        map.addPolyline(
                            points,
                            itemView.context.resources.getDimension(R.dimen.polyline_size),
                            ContextCompat.getColor(itemView.context, IntensityLevel.JOGGING.colorRes)
                        )
                        // The camera is fitted to all points with padding 10, and the zoom limit
                        // is set after the move.
                        map.moveCamera(points, padding = 10)
                        map.setMaxZoom(17f)
                    }

                    // The map type is set back to NORMAL on every draw because clearMap sets it to
                    // NONE when the row is recycled or has no data.
                    map.setMapType(MapType.NORMAL)
                    map.setMapStyle(itemView.context, R.raw.map_style)
                }
            }
        }

        /**
         * Both calls do nothing while map is still null, so this is harmless before the async
         * callback fires.
         */
        private fun clearMap() {
            map?.clear()
            map?.setMapType(MapType.NONE)
        }

        companion object {
            /**
             * Inflated with attachToRoot false because RecyclerView attaches the item view itself.
             */
            fun create(parent: ViewGroup, listener: SavedRunOverviewAdapterListener): MapViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_saved_run_session_map, parent, false)
                return MapViewHolder(view, listener)
            }
        }
    }

    class InfoViewHolder(
        view: View,
        private val listener: SavedRunOverviewAdapterListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * The click listener is set once per holder rather than on every bind. It carries no run
         * data, so the listener only learns that options were tapped.
         */
        init {
            itemView.buttonOptions.setOnClickListener { listener.onOptionsClicked() }
        }

        /**
         * startedAt is parsed once, and the same parsed date feeds both the date and the time
         * placeholders of the string resource.
         */
        fun bind(runSession: RunSession) {
            val date = DateTimeUtil.parseApiDate(runSession.startedAt)
            itemView.textDateTime.text = itemView.context.getString(R.string.trainingSession_date_time, DateTimeUtil.formatDate(date), DateTimeUtil.formatTime(date))
            // A free run has no training. Otherwise the title is the scheme name and the training
            // name joined by " - ", or only the training name when there is no scheme.
            itemView.textName.text = runSession.training?.let { listOfNotNull(it.scheme?.name, it.name).joinToString(separator = " - ") } ?: itemView.context.getString(R.string.runSession_freeRun_title)
        }

        companion object {
            fun create(parent: ViewGroup, listener: SavedRunOverviewAdapterListener): InfoViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_saved_run_session_info, parent, false)
                return InfoViewHolder(view, listener)
            }
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(title: String) {
            itemView.textTitle.text = title
        }

        companion object {
            fun create(parent: ViewGroup): HeaderViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_header, parent, false)
                return HeaderViewHolder(view)
            }
        }
    }

    /**
     * Fills the statistics grid from the RunSessionStatsListItem's run session.
     */
    class StatisticsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(listItem: RunSessionStatsListItem) {
            val runSession = listItem.runSession

            // The four heart rate views, two values and two headers, are shown or hidden together
            // by the single showHeartRateStats flag.
            itemView.textViewAverageHeartRate.visibility = if (listItem.showHeartRateStats) View.VISIBLE else View.GONE
            itemView.textViewMaxHeartRate.visibility = if (listItem.showHeartRateStats) View.VISIBLE else View.GONE
            itemView.textViewAverageHeartRateHeader.visibility = if (listItem.showHeartRateStats) View.VISIBLE else View.GONE
            itemView.textViewMaxHeartRateHeader.visibility = if (listItem.showHeartRateStats) View.VISIBLE else View.GONE

            // toInt() drops any fraction before formatting, so a distance of 5234.9 is shown as
            // 5234.
            itemView.textViewDistance.text = runSession.distance.toInt().formatDistance()
            itemView.textViewTime.text = DateTimeUtil.formatElapsedTime(runSession.effectiveTime, true)
            itemView.textViewSpeed.text = runSession.averageSpeed.formatKilometerPerHour()
            itemView.textViewEnergy.text = itemView.context.getString(R.string.general_energy, runSession.calories.toString())
            // A missing average or maximum heart rate is shown as "- -". A present value is
            // truncated to a whole number, so 151.8 becomes 151 before formatBpm.
            itemView.textViewAverageHeartRate.text = runSession.averageHeartRate?.let { it.toInt().formatBpm() } ?: "- -"
            itemView.textViewMaxHeartRate.text = runSession.maxHeartRate?.let { it.toInt().formatBpm() } ?: "- -"
        }

        companion object {
            fun create(parent: ViewGroup): StatisticsViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_saved_run_session_statistics, parent, false)
                return StatisticsViewHolder(view)
            }
        }
    }

    class AwardsViewHolder(
        view: View,
        private val listener: SavedRunOverviewAdapterListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Created once per holder and kept across binds. Each bind only replaces its data, so the
         * inner RecyclerView keeps its adapter and horizontal layout manager.
         */
        private var earnedAwardAdapter = EarnedAwardAdapter(listener)

        init {
            val layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            itemView.recyclerViewMedals.layoutManager = layoutManager
            itemView.recyclerViewMedals.adapter = earnedAwardAdapter
        }

        fun bind(earnedAwards: List<EarnedAward>) {
            // Each award is wrapped as a ListItem with the earned award view type, and the inner
            // adapter's data is replaced by this new list.
            earnedAwardAdapter.setData(earnedAwards.map { ListItem(EarnedAwardAdapter.VIEW_TYPE_EARNED_AWARD, it) })
        }

        companion object {
            fun create(parent: ViewGroup, listener: SavedRunOverviewAdapterListener): AwardsViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_saved_run_session_awards, parent, false)
                return AwardsViewHolder(view, listener)
            }
        }
    }

    /**
     * Draws one training segment: its icon, a connecting line, the limit and the intensity title,
     * all tinted with the intensity level's colour.
     */
    class SegmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(segmentWrapper: SegmentWrapper) {
            val segment = segmentWrapper.segment
            val color = ContextCompat.getColor(itemView.context, segment.intensityLevel.colorRes)

            itemView.imageIndicator.setImageResource(segment.intensityLevel.iconResVertival)
            itemView.imageIndicator.setColorFilter(color)

            // Setting layoutParams again, rather than only changing height, makes the view pick up
            // the new height. The height comes from the wrapper and can differ for each row.
            itemView.imageLineIndicator.layoutParams = itemView.imageLineIndicator.layoutParams.apply {
                height = segmentWrapper.lineIndicatorHeight
            }
            itemView.imageLineIndicator.setColorFilter(color)

            // The same limit value is read as a distance when limitType is DISTANCE, and as a
            // duration for any other limit type.
            itemView.textDuration.text = if (segment.limitType == LimitType.DISTANCE) segment.limit.formatDistance() else DateTimeUtil.formatSegmentTotalTime(segment.limit)
            itemView.textDuration.setTextColor(color)

            itemView.textIntensity.text = itemView.context.getString(segment.intensityLevel.titleRes)
            itemView.textIntensity.setTextColor(color)
        }

        companion object {
            fun create(parent: ViewGroup): SegmentViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_segment, parent, false)
                return SegmentViewHolder(view)
            }
        }
    }

    /**
     * Shows the heart rate chart together with its average and maximum values.
     */
    class ChartViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(listItem: HeartRateStatsListItem) {
            // Uses the same "- -" fallback and whole-number truncation as the statistics row.
            itemView.textViewAvgBpm.text = listItem.averageHeartRate?.let { it.toInt().formatBpm() } ?: "- -"
            itemView.textViewMaxBpm.text = listItem.maxHeartRate?.let { it.toInt().formatBpm() } ?: "- -"
            // The chart data is replaced on every bind, so a reused holder does not keep the
            // previous run's trace.
            itemView.chart.setData(listItem.heartRateTraceData)
        }

        companion object {
            fun create(parent: ViewGroup): ChartViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_chart, parent, false)
                return ChartViewHolder(view)
            }
        }
    }
}
