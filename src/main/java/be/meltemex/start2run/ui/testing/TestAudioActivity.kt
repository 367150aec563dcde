/*
 * A debug screen for hearing spoken instructions. The user picks a SpeechEvent from a spinner and
 * plays it through a DefaultInstructionPlayerService. The player is built over a
 * TestTrainingSession. Test values typed into the form are written into that same session object
 * by setTraining, so the player and the form always share one session for the activity's lifetime.
 */
package be.meltemex.start2run.ui.testing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import be.meltemex.start2run.R
import be.meltemex.start2run.service.DefaultInstructionPlayerService
import be.meltemex.start2run.service.IInstructionPlayerService
import be.meltemex.start2run.service.model.speech.SpeechEvent
import be.meltemex.start2run.ui.testing.model.TestTrainingSession

class TestAudioActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds an explicit intent that opens this screen; TestOptionsActivity starts it this
         * way.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, TestAudioActivity::class.java)
        }
    }

    private lateinit var instructionPlayer: IInstructionPlayerService
    /**
     * This is the session handed to the player in onCreate; setTraining changes its fields in
     * place rather than replacing it.
     */
    private lateinit var trainingSession: TestTrainingSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_audio)
        trainingSession = TestTrainingSession()

        // The session must be assigned first, because reading an unassigned lateinit property
        // throws.
        instructionPlayer = DefaultInstructionPlayerService(this, trainingSession)
        val playButton = findViewById<Button>(R.id.button_play)
        val setTrainingButton = findViewById<Button>(R.id.buttonSetTraining)
        val spinnerSpeechEvent = findViewById<Spinner>(R.id.spinner_speechEvent)

        playButton.setOnClickListener {
            playInstruction()
        }

        setTrainingButton.setOnClickListener {
            setTraining()
        }

        // The spinner lists SpeechEvent.values() in declaration order, so each item's position
        // equals its enum ordinal; playInstruction relies on that.
        spinnerSpeechEvent.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_item,
            SpeechEvent.values())
    }

    private fun playInstruction() {
        val spinner = findViewById<Spinner>(R.id.spinner_speechEvent)
        val selected = spinner.selectedItemPosition
        // The position maps straight back to the constant, e.g. position 2 is the third declared
        // SpeechEvent.
        val speechEvent = SpeechEvent.values()[selected]

        instructionPlayer.playInstruction(speechEvent)
    }

    private fun setTraining() {

        // distance
        val editTextDistance = findViewById<EditText>(R.id.editTextDistance)
        val distanceText = editTextDistance.text.toString()
        // Blank or non-numeric text parses to null, which leaves the field unchanged; e.g. "abc"
        // keeps the old distance, "5.2" sets 5.2.
        distanceText.toDoubleOrNull()?.let {
            trainingSession.testDistance = it
        }

        // current speed
        val editTextCurrentSpeed = findViewById<EditText>(R.id.editTextCurrentSpeed)
        val currentSpeedText = editTextCurrentSpeed.text.toString()
        currentSpeedText.toFloatOrNull()?.let {
            trainingSession.testCurrentSpeed = it
        }

        // average speed
        val editTextAverageSpeed = findViewById<EditText>(R.id.editTextAverageSpeed)
        val averageSpeedText = editTextAverageSpeed.text.toString()
        averageSpeedText.toFloatOrNull()?.let {
            trainingSession.testAverageSpeed = it
        }

        // effective time
        val editTextEffectiveTime = findViewById<EditText>(R.id.editTextEffectiveTime)
        val effectiveTime = editTextEffectiveTime.text.toString()
        // toIntOrNull rejects decimals, so "12.5" leaves the effective time as it was.
        effectiveTime.toIntOrNull()?.let {
            trainingSession.testEffectiveTime = it
        }

        // kcal
        val editTextKcal = findViewById<EditText>(R.id.editTextKcal)
        val kcalText = editTextKcal.text.toString()
        kcalText.toIntOrNull()?.let {
            trainingSession.testKcal = it
        }
    }
}
