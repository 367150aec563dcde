/*
 * A debug screen showing live training progress. onCreate builds a TrainingSessionHelper from the
 * application and passes it through the Factory so the ViewModelProvider can create the view
 * model. It then observes two LiveData streams: state fills textState, and session fills time,
 * distance and segment. The pause, resume and stop buttons only call the helper. The text on
 * screen changes only in the observer callbacks.
 */
package be.meltemex.start2run.ui.testing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.formatOneDecimal
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingState
import be.meltemex.start2run.ui.testing.viewmodel.TestTrackingViewModel
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.TrainingSessionHelper

class TestTrackingActivity : AppCompatActivity() {

    private lateinit var viewModel: TestTrackingViewModel

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, TestTrackingActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_tracking)

        val trainingSessionHelper = TrainingSessionHelper(this.application)
        val factory = TestTrackingViewModel.Factory(trainingSessionHelper)
        // The provider calls the factory only when this activity has no view model yet. After a
        // configuration change the existing one is returned and the newly built helper goes
        // unused.
        viewModel = ViewModelProvider(this, factory)[TestTrackingViewModel::class.java]

        // observe(this) delivers values only while the activity is started and detaches on
        // destroy.
        viewModel.stateMutableLiveData.observe(this) {
            updateTrainingState(it)
        }

        viewModel.sessionMutableLiveData.observe(this) {
            updateTrainingSession(it)
        }

        val buttonPause = findViewById<Button>(R.id.buttonPause)
        val buttonResume = findViewById<Button>(R.id.buttonResume)
        val buttonStop = findViewById<Button>(R.id.buttonStop)

        buttonPause.setOnClickListener {
            viewModel.trainingSessionHelper.pauseTraining()
        }

        buttonResume.setOnClickListener {
            viewModel.trainingSessionHelper.resumeTraining()
        }

        buttonStop.setOnClickListener {
            viewModel.trainingSessionHelper.stopTraining()
        }
    }

    private fun updateTrainingSession(trainingSession: TrainingSession) {
        findViewById<TextView>(R.id.textTime).text =
            DateTimeUtil.formatElapsedTime(trainingSession.calculateEffectiveTime().toLong(), true)

        // distance
        findViewById<TextView>(R.id.textDistance).text =
            "${(trainingSession.distance.toFloat() / 1000).formatOneDecimal()} km"

        // segment
        findViewById<TextView>(R.id.textSegment).text =
            trainingSession.activeSegment?.intensityLevel.toString()
    }

    private fun updateTrainingState(trainingState: TrainingState) {
        // Shows the state's toString text as is.
        findViewById<TextView>(R.id.textState).text = trainingState.toString()
    }
}
