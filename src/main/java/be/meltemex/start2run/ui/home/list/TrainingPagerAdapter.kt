/*
 * Feeds a ViewPager with run cards, which are either training lessons or free run sessions. Each
 * card comes from a ListItem whose viewType picks the layout and whose data holds the card.
 * setData replaces the list and notifies the pager, and because getItemPosition returns
 * POSITION_NONE, every page is then destroyed and rebuilt through instantiateItem. Each page
 * inflates its layout and creates a new holder, which wires clicks to the shared listener and
 * binds the card once; only its click handlers keep the holder. The page object handed back to the
 * pager is the inflated View itself.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.home.model.RunCard
import be.meltemex.start2run.views.CircularProgressView
import be.nextapps.core.ui.list.ListItem
import com.google.android.material.button.MaterialButton
import kotlinx.android.synthetic.main.list_item_lesson_card.view.*

class TrainingPagerAdapter(private val listener: LessonPagerAdapterListener) : PagerAdapter() {

    companion object {
        const val VIEW_TYPE_LESSON = 0
        const val VIEW_TYPE_FREE_RUN_SESSION = 1
    }

    interface LessonPagerAdapterListener {
        fun onStartLessonClicked(training: Training)

        fun onOtherClicked()

        fun onStartFreeRunSessionClicked()
    }

    class LessonViewHolder(private val view: View, private val listener: LessonPagerAdapterListener) {

        /**
         * Null until bind, and also when the card carries no training; in both cases the start
         * button does nothing.
         */
        private var training: Training? = null

        init {
            // Both the other button and a tap on the card body lead to onOtherClicked.
            view.buttonOther.setOnClickListener {
                listener.onOtherClicked()
            }
            view.setOnClickListener {
                listener.onOtherClicked()
            }
            view.buttonStart.setOnClickListener {
                training?.let { listener.onStartLessonClicked(it) }
            }
        }

        fun bind(trainingCard: RunCard.TrainingCard) {
            training = trainingCard.training
            // Each state sets the content, loader and error views together so that only one of
            // them shows. INVISIBLE keeps the content group's space in the layout while it is
            // hidden.
            when (trainingCard.trainingState) {
                RunCard.TrainingCard.TrainingState.LOADING -> {
                    view.groupContent.visibility = View.INVISIBLE
                    view.buttonStart.stopLoading()
                    view.viewLoading.visibility = View.VISIBLE
                    view.textErrorTraining.visibility = View.GONE
                }
                RunCard.TrainingCard.TrainingState.LOADED -> {
                    // When the training is null these texts are not set, yet the content group is
                    // still shown below.
                    trainingCard.training?.let { training ->
                        view.textTitle.text = training.name
                        // Joins the limit text and the intensity title with a spaced bullet, so
                        // parts A and B read "A • B".
                        view.textDescription.text = arrayOf(
                                training.getFormattedLimit(),
                                view.context.getString(training.intensityLevel.titleRes)
                        ).joinToString(" \u2022 ")
                        // Gives one weight per segment, in order, taken from its limit; limits 60
                        // and 120 give weights 60f and 120f.
                        view.viewSegments.setSegmentWeights(training.segments.map { segment -> segment.limit.toFloat() })
                        view.textViewScheme.text = trainingCard.schemeName
                    }
                    if (trainingCard.loadingStartButton) {
                        view.buttonStart.startLoading("")
                    } else {
                        view.buttonStart.stopLoading()
                    }
                    view.groupContent.visibility = View.VISIBLE
                    view.viewLoading.visibility = View.GONE
                    view.textErrorTraining.visibility = View.GONE
                }
                RunCard.TrainingCard.TrainingState.NO_CONNECTION -> {
                    view.groupContent.visibility = View.INVISIBLE
                    view.buttonStart.stopLoading()
                    view.viewLoading.visibility = View.GONE
                    view.textErrorTraining.visibility = View.VISIBLE
                    view.textErrorTraining.text = view.context.getString(R.string.general_error_noConnection)
                }
                RunCard.TrainingCard.TrainingState.ERROR -> {
                    view.groupContent.visibility = View.INVISIBLE
                    view.buttonStart.stopLoading()
                    view.viewLoading.visibility = View.GONE
                    view.textErrorTraining.visibility = View.VISIBLE
                    view.textErrorTraining.text = view.context.getString(R.string.general_error_title)
                }
            }
        }
    }

    class FreeRunSessionViewHolder(private val view: View, private val listener: LessonPagerAdapterListener) {
        init {
            view.findViewById<Button>(R.id.buttonStart).setOnClickListener {
                listener.onStartFreeRunSessionClicked()
            }
        }

        fun bind(freeRunCard: RunCard.FreeRunCard) {
            // While the start is loading, the progress view shows and the button loses its text
            // and icon; otherwise the text and run icon are put back. The icon is only set when
            // the button is a MaterialButton.
            view.findViewById<CircularProgressView>(R.id.progressViewStart).visibility = if (freeRunCard.loadingStartButton) View.VISIBLE else View.GONE
            view.findViewById<Button>(R.id.buttonStart).text = if (freeRunCard.loadingStartButton) null else view.context.getString(R.string.home_start_button)
            (view.findViewById<Button>(R.id.buttonStart) as? MaterialButton)?.icon = if (freeRunCard.loadingStartButton) null else ContextCompat.getDrawable(view.context, R.drawable.ic_run_24x24_white)
        }
    }

    // Empty until setData is called, so the pager shows no pages before then.
    private var data: List<ListItem> = emptyList()

    fun setData(data: List<ListItem>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int = data.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        // Any viewType other than VIEW_TYPE_LESSON gets the free run layout, and the card is cast
        // to match it. A card of the other kind throws ClassCastException.
        if (data[position].viewType == VIEW_TYPE_LESSON) {
            view = LayoutInflater.from(container.context).inflate(R.layout.list_item_lesson_card, container, false)
            LessonViewHolder(view, listener).bind(data[position].data as RunCard.TrainingCard)
        } else {
            view = LayoutInflater.from(container.context).inflate(R.layout.list_item_free_run_session, container, false)
            FreeRunSessionViewHolder(view, listener).bind(data[position].data as RunCard.FreeRunCard)
        }
        // The pager expects the adapter to add the page to the container itself; destroyItem
        // removes it again.
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    // Forces every page to be recreated when the data changes
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
