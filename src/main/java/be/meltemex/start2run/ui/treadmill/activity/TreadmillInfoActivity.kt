/*
 * Shows treadmill help text and an image, and sends back and more-info taps to a
 * TreadmillInfoViewModel. The view model replies through two LiveData streams: navigation
 * requests, which either finish the activity or open a URL in another app, and a coach name, which
 * is formatted into the description text.
 */
package be.meltemex.start2run.ui.treadmill.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.treadmill.viewmodel.TreadmillInfoViewModel

class TreadmillInfoActivity : BaseActivity() {
    companion object {
        fun getIntent(context: Context): Intent = Intent(context, TreadmillInfoActivity::class.java)
    }

    private lateinit var viewModel: TreadmillInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treadmill_info)
        viewModel = ViewModelProvider(this, TreadmillInfoViewModel.Factory()).get(TreadmillInfoViewModel::class.java)
        onViewModelReady(viewModel)
        viewModel.navigationLiveData.observe(this) { onNavigationRequested(it) }
        viewModel.coachNameLiveData.observe(this) { onCoachNameChanged(it) }

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { viewModel.onBackClicked() }
        findViewById<Button>(R.id.buttonMoreInfo).setOnClickListener { viewModel.onMoreInfoClicked() }

        ImageLoader.loadImage(findViewById(R.id.imageViewInfo), null, drawableRes = R.drawable.image_treadmill_info, transformation = ImageLoader.Transformation.RoundedCorners(R.dimen.corner_radius_medium))
    }

    private fun onNavigationRequested(navigation: TreadmillInfoViewModel.Navigation) {
        when (navigation) {
            is TreadmillInfoViewModel.Navigation.Close -> finish()
            is TreadmillInfoViewModel.Navigation.Browser -> try {
                // ACTION_VIEW lets the system choose an app for the URL; if none is installed,
                // startActivity throws ActivityNotFoundException, which is caught so the screen
                // stays open.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navigation.url)))
            } catch (ignored: ActivityNotFoundException) {
                // No app available to open the link
            }
        }
    }

    private fun onCoachNameChanged(name: String?) {
        // The string resource takes the app name and the coach name as format arguments; a null
        // name becomes an empty string, leaving a blank where the name would go.
        val info = getString(R.string.treadmill_labelDeviceNotFoundDescription, getString(R.string.app_name), name ?: "")
        findViewById<TextView>(R.id.textViewInfo).text = info
    }
}
