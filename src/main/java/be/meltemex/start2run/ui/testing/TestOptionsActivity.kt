/*
 * A menu screen for the test tools, with two buttons. Each button opens another test activity
 * through that activity's companion getIntent.
 */
package be.meltemex.start2run.ui.testing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import be.meltemex.start2run.R

class TestOptionsActivity : AppCompatActivity() {

    companion object {
        /**
         * Gives callers an explicit intent to this menu.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, TestOptionsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_options)

        val buttonTestAudio: Button = findViewById(R.id.button_testAudio)
        val buttonTestTracking: Button = findViewById(R.id.button_testTracking)

        // Each click starts a new instance on top of this screen.
        buttonTestAudio.setOnClickListener {
            val intent = TestAudioActivity.getIntent(this)
            startActivity(intent)
        }

        buttonTestTracking.setOnClickListener {
            val intent = TestTrackingActivity.getIntent(this)
            startActivity(intent)
        }
    }
}
