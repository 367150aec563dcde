/*
 * RecyclerView adapter for a profile screen that picks a view holder per TYPE_ constant, binds
 * items by holder class, and applies partial updates through bindDiff using payloads from
 * ProfileDiffUtilCallback. The user row shows name, membership, heart-rate range and totals, and
 * feeds a nested horizontal AwardAdapter that calls back as it nears the end. Each saved-run row
 * shows a map trace or a placeholder image. When a session has a trace URL but no way points, the
 * row asks the listener for the trace, and a later bindDiff redraws the map with whatever way
 * points arrive. Every user action leaves through ProfileClickListener, and recycled run rows have
 * their map cleared.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.addLoadMoreListener
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Header
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.ProfileInfo
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.meltemex.start2run.ui.general.list.HeaderViewHolder
import be.meltemex.start2run.ui.home.list.utils.ProfileDiffUtilCallback
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.views.map.Map
import be.meltemex.start2run.views.map.MapType
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import kotlinx.android.synthetic.main.list_item_profile.view.*
import kotlinx.android.synthetic.main.list_item_profile_toolbar.view.*
import kotlinx.android.synthetic.main.list_item_saved_run_session.view.*

class ProfileAdapter(private val clickListener: ProfileClickListener) : BaseAdapter() {

    // Row identity and change payloads are decided by ProfileDiffUtilCallback; the payloads it
    // produces are what bindDiff receives.
    override fun getDiffCallback(
        oldData: List<ListItem>,
        newData: List<ListItem>
    ): DiffUtil.Callback {
        return ProfileDiffUtilCallback(oldData, newData)
    }

    // Each TYPE_ constant maps to exactly one holder, and any other value throws. The migrating,
    // unsaved-sessions and empty-history rows only inflate a static layout and are never bound.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_USER -> UserViewHolder.create(parent, clickListener)
            TYPE_HEADER -> HeaderViewHolder.create(parent)
            TYPE_HISTORY -> SavedRunSessionViewHolder.create(parent, clickListener)
            TYPE_HISTORY_MIGRATING -> HistoryMigratingViewHolder.create(parent)
            TYPE_UNSAVED_RUN_SESSIONS -> UnsavedRunSessionsViewHolder.create(parent)
            TYPE_EMPTY_HISTORY -> EmptyHistoryViewHolder.create(parent)
            TYPE_TOOLBAR -> ToolbarViewHolder.create(parent, clickListener)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }

    // The item is cast by holder class, so an item whose class doesn't match its view type throws
    // ClassCastException. Holders not listed here keep their inflated layout unchanged.
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is UserViewHolder -> holder.bind(item as ProfileInfo)
            is HeaderViewHolder -> holder.bind(item as Header)
            is SavedRunSessionViewHolder -> holder.bind(item as RunSessionWayPointsWrapper)
        }
    }

    // Returns true only for the two holders that apply a payload themselves, and false for every
    // other holder. The payload is cast to the same item class that bind uses.
    override fun bindDiff(holder: RecyclerView.ViewHolder, diffPayload: Any): Boolean {
        return when (holder) {
            is UserViewHolder -> {
                holder.bindDiff(diffPayload as ProfileInfo)
                true
            }
            is SavedRunSessionViewHolder -> {
                holder.bindDiff(diffPayload as RunSessionWayPointsWrapper)
                true
            }
            else -> false
        }
    }

    // Only saved-run rows hold map state. Clearing it here stops a reused row from briefly showing
    // the previous session's polyline.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is SavedRunSessionViewHolder) {
            holder.recycleView()
        }
    }

    class UserViewHolder(view: View, private val clickListener: ProfileClickListener) :
        RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, clickListener: ProfileClickListener): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_profile, parent, false)
                return UserViewHolder(view, clickListener)
            }
        }

        /**
         * Created once per holder and reused. Each profile update replaces its data through
         * setData instead of building a new adapter.
         */
        private val awardAdapter = AwardAdapter(clickListener)

        /**
         * Assigned by bind. bindDiff reads it before reassigning, so calling bindDiff on a holder
         * that was never bound throws UninitializedPropertyAccessException.
         */
        private lateinit var profileInfo: ProfileInfo

        init {
            itemView.recyclerViewMedals.layoutManager =
                LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            itemView.recyclerViewMedals.adapter = awardAdapter

            // Passes LOAD_NEXT_PAGE_RESULTS_OFFSET (15) to addLoadMoreListener, so the listener
            // can load the next page of medals.
            itemView.recyclerViewMedals.addLoadMoreListener(LOAD_NEXT_PAGE_RESULTS_OFFSET) {
                clickListener.onMedalsListScrolledToEnd()
            }
            itemView.buttonSetHeartRate.setOnClickListener {
                clickListener.onHeartRateClicked()
            }
        }

        fun bind(profileInfo: ProfileInfo) {
            this.profileInfo = profileInfo
            val user = profileInfo.user
            ImageLoader.loadImage(
                itemView.imageViewAvatar,
                url = user.avatar?.mediumUrl,
                backupUrl = user.avatar?.originalUrl,
                placeholderRes = R.drawable.ic_user_blue,
                transformation = ImageLoader.Transformation.Circle
            )
            updateProfileData()
        }

        /**
         * The comparison with the stored avatar must run before profileInfo is replaced, otherwise
         * it would compare the new value with itself. Unchanged avatars are not reloaded, so the
         * image does not flicker.
         */
        fun bindDiff(profileInfo: ProfileInfo) {
            val user = profileInfo.user
            // Only reload the avatar image when the avatar changed
            if (this.profileInfo.user.avatar != user.avatar) {
                ImageLoader.loadImage(
                    itemView.imageViewAvatar,
                    url = user.avatar?.mediumUrl,
                    backupUrl = user.avatar?.originalUrl,
                    placeholderRes = R.drawable.ic_user_blue,
                    transformation = ImageLoader.Transformation.Circle
                )
            }
            this.profileInfo = profileInfo
            updateProfileData()
        }

        /**
         * Shared by bind and bindDiff and rebuilt entirely from profileInfo plus HeartZonesUtil.
         * Name parts that are null are dropped: first "Ann" with last null gives "Ann", and both
         * null give an empty name.
         */
        private fun updateProfileData() {
            val user = profileInfo.user
            val awards = profileInfo.awards
            val hasHeartRate = HeartZonesUtil.hasUserSetHeartRate()
            itemView.textViewName.text = listOfNotNull(user.firstName, user.lastName).joinToString(
                separator = " "
            )
            // Any subscription at all counts as premium; only an empty list shows the free label.
            itemView.textViewSubscription.text =
                if (user.subscriptions.isNotEmpty()) {
                    itemView.context.getString(R.string.profile_premiumMember)
                } else {
                    itemView.context.getString(R.string.profile_freeMember)
                }
            // The range text is filled in even when it will be hidden. Exactly one of the range
            // text and the set button is visible, depending on hasHeartRate.
            itemView.textViewHeartRate.text = itemView.context.getString(
                R.string.profile_heartRate,
                HeartZonesUtil.getMinHeartRateForUser().toString(),
                HeartZonesUtil.getMaxHeartRateForUser().toString()
            )
            itemView.textViewHeartRate.isVisible = hasHeartRate
            itemView.buttonSetHeartRate.isVisible = !hasHeartRate
            // toInt truncates toward zero, so 1234.9 becomes 1234 before formatDistance.
            itemView.textViewDistance.text = user.userStatistics.totalDistance.toInt().formatDistance()
            itemView.textViewTime.text = DateTimeUtil.formatProfileRunTime(user.userStatistics.totalTime)
            itemView.textViewSessions.text = user.userStatistics.trainingSessionsCount.toString()
            itemView.textViewEnergy.text = itemView.context.getString(
                R.string.general_energy,
                user.userStatistics.totalCalories.toString()
            )
            // The divider and the medals list are hidden together when there are no awards; the
            // list still receives an empty item list.
            itemView.viewDividerStats.isVisible = awards.isNotEmpty()
            itemView.recyclerViewMedals.isVisible = awards.isNotEmpty()
            val awardItems = awards.map {
                ListItem(AwardAdapter.VIEW_TYPE_AWARD, it)
            }
            awardAdapter.setData(awardItems)
        }
    }

    class SavedRunSessionViewHolder(
        view: View,
        private val clickListener: ProfileClickListener
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, clickListener: ProfileClickListener): SavedRunSessionViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_saved_run_session, parent, false)
                return SavedRunSessionViewHolder(view, clickListener)
            }
        }

        private val earnedAwardRunSessionAdapter = EarnedAwardRunSessionAdapter()

        private lateinit var runSessionWayPointsWrapper: RunSessionWayPointsWrapper
        /**
         * Stays null until the getMapAsync callback delivers the map, and every map call is
         * guarded on it.
         */
        private var map: Map? = null

        init {
            itemView.mapView.onCreate(null)
            // The callback can arrive before or after the first bind. If bind ran first, its
            // updateMapData found map null and drew nothing, so this redraw fills in the trace. If
            // the map arrives first, the isInitialized check skips drawing until bind runs.
            itemView.mapView.getMapAsync {
                map = it
                if (this::runSessionWayPointsWrapper.isInitialized) {
                    updateMapData(true)
                }
            }
            itemView.mapView.isClickable = false
            itemView.recyclerViewEarnedMedals.layoutManager = FlowLayoutManager()
            itemView.recyclerViewEarnedMedals.adapter = earnedAwardRunSessionAdapter
            itemView.recyclerViewEarnedMedals.setHasFixedSize(true)
            itemView.recyclerViewEarnedMedals.recyclerEnabled = false
            // The wrapper is read at click time, so the click always reports the session bound
            // most recently.
            itemView.setOnClickListener {
                clickListener.onSavedRunClicked(runSessionWayPointsWrapper.runSession)
            }
        }

        fun bind(runSessionWayPointsWrapper: RunSessionWayPointsWrapper) {
            this.runSessionWayPointsWrapper = runSessionWayPointsWrapper
            val runSession = runSessionWayPointsWrapper.runSession

            val startedAt = DateTimeUtil.parseApiDate(runSession.startedAt)
            val distance = runSession.distance.toInt().formatDistance()
            val time = DateTimeUtil.formatElapsedTime(runSession.effectiveTime, true)

            // Each earned award becomes a ListItem of the earned-award view type, and the list is
            // replaced on every bind.
            val awardItems = runSession.earnedAwards.map { ListItem(EarnedAwardRunSessionAdapter.VIEW_TYPE_EARNED_AWARD, it) }
            earnedAwardRunSessionAdapter.setData(awardItems)

            // With true, a session that has a trace URL but no way points yet keeps the map
            // visible while the trace is requested below.
            updateMapData(true)
            ImageLoader.loadImage(
                itemView.imagePlaceholder,
                url = runSession.coach.theme.assets.runPlaceholder,
                placeholderRes = R.drawable.ic_logo_placeholder,
                transformation = ImageLoader.Transformation.Crop
            )
            // The trace is requested only when a URL exists and no way points are loaded, so
            // rebinding a row that already has way points does not request it again.
            val traceUrl = runSession.traceUrl
            if (!traceUrl.isNullOrEmpty() && runSessionWayPointsWrapper.runSessionWayPoints == null) {
                clickListener.onGetRunSessionTrace(runSession.id, traceUrl)
            }

            itemView.textDateTime.text = itemView.context.getString(
                R.string.trainingSession_date_time,
                DateTimeUtil.formatDate(startedAt),
                DateTimeUtil.formatTime(startedAt)
            )
            // With a training, its scheme name and its own name are joined, giving for example "5K
            // - Week 1", or just "Week 1" when the scheme is null. Without a training, the
            // free-run title is used.
            itemView.textName.text = runSession.training?.let {
                listOfNotNull(it.scheme?.name, it.name).joinToString(separator = " - ")
            } ?: itemView.context.getString(R.string.runSession_freeRun_title)
            itemView.textDistanceTime.text =
                String.format("%s • %s", distance, time)
        }

        /**
         * Only the wrapper and the map are updated here. The date, title, distance, awards and
         * placeholder set by bind stay as they were.
         */
        fun bindDiff(runSessionWayPointsWrapper: RunSessionWayPointsWrapper) {
            this.runSessionWayPointsWrapper = runSessionWayPointsWrapper
            updateMapData(false)
        }

        fun recycleView() {
            clearMap()
        }

        /**
         * Decides between map and placeholder. With no trace URL, the placeholder is shown. On the
         * first attempt with null way points, the map is shown while they load. Otherwise, for
         * example on a bindDiff where way points are still null or an empty list, the placeholder
         * is shown and the map is cleared.
         */
        private fun updateMapData(isFirstAttempt: Boolean) {
            val runSession = runSessionWayPointsWrapper.runSession
            val traceUrl = runSession.traceUrl
            val wayPoints = runSessionWayPointsWrapper.runSessionWayPoints
            // On the first attempt the way points may still be loading, so the map is shown already
            val hasMapData = when {
                traceUrl.isNullOrEmpty() -> false
                isFirstAttempt && wayPoints == null -> true
                else -> !wayPoints.isNullOrEmpty()
            }
            itemView.mapView.isVisible = hasMapData
            itemView.imagePlaceholder.isVisible = !hasMapData
            if (!hasMapData) {
                clearMap()
            } else {
                // If the map is not ready yet, nothing is drawn here; the getMapAsync callback
                // redraws once it arrives. Existing shapes are cleared first so redraws don't
                // stack polylines.
                map?.let { map ->
                    map.clear()
                    val latLngList = runSessionWayPointsWrapper.runSessionWayPoints?.map {
                        LatLng(it.latitude, it.longitude)
                    } ?: emptyList()

                    // With no points, the camera and polyline are skipped, but the map type and
                    // style are still set, so a first attempt shows an empty styled map.
                    if (latLngList.isNotEmpty()) {
                        map.addPolyline(
                            points = latLngList,
                            width = itemView.context.resources.getDimension(R.dimen.polyline_size),
                            color = ContextCompat.getColor(
                                itemView.context,
                                IntensityLevel.JOGGING.colorRes
                            )

                        )
                        // The camera fits all points with 10 percent padding, and the zoom is then
                        // capped at 17, so a very short trace does not zoom in further than that.
                        map.moveCamera(
                            points = latLngList,
                            paddingAsPercentage = 10
                        )
                        map.setMaxZoom(17f)
                    }
                    map.setMapType(MapType.NORMAL)
                    map.setMapStyle(itemView.context, R.raw.map_style)
                }
            }
        }

        /**
         * Removes the drawn shapes and sets the map type to NONE; both are skipped while the map
         * is still null.
         */
        private fun clearMap() {
            map?.clear()
            map?.setMapType(MapType.NONE)
        }
    }

    class HistoryMigratingViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): HistoryMigratingViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_profile_history_migrating, parent, false)
                return HistoryMigratingViewHolder(view)
            }
        }
    }

    class UnsavedRunSessionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): UnsavedRunSessionsViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_profile_unsaved_run_sessions, parent, false)
                return UnsavedRunSessionsViewHolder(view)
            }
        }
    }

    class EmptyHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): EmptyHistoryViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_profile_empty_history, parent, false)
                return EmptyHistoryViewHolder(view)
            }
        }
    }

    class ToolbarViewHolder(view: View, private val clickListener: ProfileClickListener)
        : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, clickListener: ProfileClickListener): ToolbarViewHolder {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_item_profile_toolbar, parent, false)
                return ToolbarViewHolder(view, clickListener)
            }
        }

        init {
            itemView.buttonSettings.setOnClickListener {
                clickListener.onSettingsClicked()
            }
        }
    }

    // The values are assigned to list items elsewhere and read back in onCreateViewHolder, so each
    // must stay distinct.
    companion object {

        const val TYPE_USER = 1
        const val TYPE_HEADER = 2
        const val TYPE_HISTORY = 3
        const val TYPE_HISTORY_MIGRATING = 4
        const val TYPE_UNSAVED_RUN_SESSIONS = 5
        const val TYPE_EMPTY_HISTORY = 6
        const val TYPE_TOOLBAR = 7

        /**
         * Used only as the offset passed to addLoadMoreListener for the medals list.
         */
        private const val LOAD_NEXT_PAGE_RESULTS_OFFSET = 15
    }

    // Extends AwardAdapterListener so the same listener can be handed straight to AwardAdapter.
    interface ProfileClickListener : AwardAdapter.AwardAdapterListener {
        fun onSavedRunClicked(runSession: RunSession)
        fun onMedalsListScrolledToEnd()
        fun onHeartRateClicked()
        fun onSettingsClicked()
        /**
         * storageUrl receives the session's non-empty traceUrl, and runSessionId identifies which
         * row the trace is for.
         */
        fun onGetRunSessionTrace(runSessionId: Int, storageUrl: String)
    }
}
