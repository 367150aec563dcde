/*
 * Lets the user build an image of a finished run over a chosen background and send it to another
 * app. onCreate reads the run session and way points from the launching intent, builds a
 * ShareViewModel through its factory and subscribes to its LiveData streams. Clicks, adapter
 * callbacks and options-menu callbacks are passed to the view model. The view model answers with
 * previews, loading state, background lists, messages, navigation and errors, which the observer
 * methods render. Camera and gallery requests go out through startActivityForResult, and
 * onActivityResult sends successful results back to the view model.
 */
package be.meltemex.start2run.ui.session.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.session.list.ShareBackgroundAdapter
import be.meltemex.start2run.ui.session.model.ShareBackground
import be.meltemex.start2run.ui.session.model.ShareBackgroundListItem
import be.meltemex.start2run.ui.session.viewmodel.ShareViewModel
import be.meltemex.start2run.ui.session.viewmodel.ShareViewModel.Error
import be.meltemex.start2run.ui.session.viewmodel.ShareViewModel.Message
import be.meltemex.start2run.ui.session.viewmodel.ShareViewModel.Navigation
import be.meltemex.start2run.ui.settings.fragment.MediaOptionsMenuFragment
import be.meltemex.start2run.ui.settings.fragment.MediaOptionsMenuFragment.OptionsMenuClickListener
import be.meltemex.start2run.utils.FileHelper
import be.meltemex.start2run.utils.FilePicker
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.utils.ShareHelper
import be.meltemex.start2run.utils.location.LatLng
import be.nextapps.core.ui.list.ListItem
import be.nextapps.core.ui.views.LoadingButton

class ShareActivity : BaseActivity(), ShareBackgroundAdapter.ShareBackgroundAdapterListener, OptionsMenuClickListener {

	// region [Companion]
	// ------------------------------------------------------------------------

	companion object {
		/**
		 * Extra keys used by getIntent and read back in onCreate.
		 */
		private const val EXTRA_RUN_SESSION = "runSession"
		private const val EXTRA_WAY_POINTS = "wayPoints"
		/**
		 * Request codes that let onActivityResult tell a camera capture from a gallery pick.
		 */
		private const val REQUEST_IMAGE_CAPTURE = 1
		private const val REQUEST_IMAGE_PICKER = 2


		/**
		 * The way points are copied into an ArrayList because putParcelableArrayListExtra only
		 * accepts that type.
		 */
		fun getIntent(context: Context, runSession: RunSession, wayPoints: List<LatLng>): Intent {
			return Intent(context, ShareActivity::class.java)
				.apply {
					putExtra(EXTRA_RUN_SESSION, runSession)
					putParcelableArrayListExtra(EXTRA_WAY_POINTS, ArrayList(wayPoints))
				}
		}

	}

	// endregion


	// region [Properties]
	// ------------------------------------------------------------------------

	private lateinit var viewModel: ShareViewModel
	private lateinit var backgroundAdapter: ShareBackgroundAdapter

	// endregion


	// region [Lifecycle]
	// ------------------------------------------------------------------------

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_share)

		// Without a run session, onCreate stops right after inflating the layout, so no view
		// model, observers or click listeners are set up.
		val extraRunSession: RunSession = intent.getParcelableExtra(EXTRA_RUN_SESSION) ?: return
		// Missing way points become an empty list, so the screen still works for a run without a
		// recorded route.
		val extraWayPoints: List<LatLng> = intent.getParcelableArrayListExtra(EXTRA_WAY_POINTS) ?: emptyList()

		// The helpers get the application context or Application rather than the Activity, so the
		// view model that holds them does not keep this Activity alive.
		val fileHelper = FileHelper(applicationContext)
		val shareHelper = ShareHelper(applicationContext)
		val filePicker = FilePicker(application)

		val viewModelFactory = ShareViewModel.Factory(extraRunSession, extraWayPoints, fileHelper, shareHelper, filePicker)
		// The provider is scoped to this Activity, so after a configuration change the existing
		// view model is returned and the factory arguments are not used again.
		viewModel = ViewModelProvider(this, viewModelFactory).get(ShareViewModel::class.java)

		onViewModelReady(viewModel)

		// Each observer is bound to this Activity's lifecycle, so updates arrive only while it is
		// started and stop when it is destroyed.
		viewModel.sharePreviewLiveData.observe(this, Observer { onSharePreviewChanged(it) })
		viewModel.closeScreenLiveData.observe(this, Observer { onCloseScreen() })
		viewModel.shareImageLiveData.observe(this, Observer { onShareImage(it) })
		viewModel.shareLoadingLiveData.observe(this, Observer { onShareLoadingChanged(it) })
		viewModel.backgroundsLiveData.observe(this, Observer { onBackgroundsChanged(it) })
		viewModel.messageLiveData.observe(this, Observer { onMessageChanged(it) })
		viewModel.navigationLiveData.observe(this, Observer { onNavigationRequested(it) })
		viewModel.errorLiveData.observe(this, Observer { onErrorOccurred(it) })

		findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
		findViewById<LoadingButton>(R.id.buttonShare).setOnClickListener { viewModel.onShareClicked() }

		// The adapter reports camera-tile taps and background choices back to this Activity as its
		// listener.
		backgroundAdapter = ShareBackgroundAdapter(this)
		findViewById<RecyclerView>(R.id.recyclerViewBackgrounds).adapter = backgroundAdapter
		findViewById<RecyclerView>(R.id.recyclerViewBackgrounds)
			.addItemDecoration(ListDecorationHelper.createPaddingDecoration(this, R.dimen.spacing_xxsmall, false))
	}

	// endregion


	// region [Overridden Methods]
	// ------------------------------------------------------------------------

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Results with any other code go to the superclass, and cancelled results for the two
		// known codes are ignored.
		when (requestCode) {
			REQUEST_IMAGE_CAPTURE -> {
				if (resultCode == RESULT_OK) {
					// The camera result carries no data here, so the view model processes the
					// capture without the returned intent.
					viewModel.processCameraResult()
				}
			}

			REQUEST_IMAGE_PICKER -> {
				if (resultCode == RESULT_OK) {
					// The picker's result intent is passed on because it identifies the chosen
					// image.
					viewModel.processPickerResult(data)
				}
			}

			else -> {
				super.onActivityResult(requestCode, resultCode, data)
			}
		}
	}

	// endregion


	// region [Callbacks]
	// ------------------------------------------------------------------------

	override fun onCameraClicked() {
		// The view model answers with Message.PhotoSource, which opens the media options menu in
		// onMessageChanged.
		viewModel.onCameraClicked()
	}

	override fun onBackgroundSelected(background: ShareBackground) {
		viewModel.onBackgroundSelected(background)
	}

	override fun onOpenCameraClicked() {
		// Menu choices lead to a Navigation event, which onNavigationRequested turns into an
		// activity launch.
		viewModel.onOpenCameraClicked()
	}

	override fun onOpenGalleryClicked() {
		viewModel.onOpenGalleryClicked()
	}

	// endregion


	// region [Observers]
	// ------------------------------------------------------------------------

	private fun onSharePreviewChanged(preview: Bitmap) {
		findViewById<ImageView>(R.id.imageViewPreview).setImageBitmap(preview)
	}

	private fun onCloseScreen() {
		finish()
	}

	private fun onShareImage(imageUri: Uri) {
		// The chooser offers every app that accepts an image stream, with the share message added
		// as text.
		val shareIntent = Intent(Intent.ACTION_SEND)
			.apply {
				putExtra(Intent.EXTRA_TEXT, getString(R.string.shareRun_message))
				putExtra(Intent.EXTRA_STREAM, imageUri)
				type = "image/*"
			}

		startActivity(Intent.createChooser(shareIntent, getString(R.string.shareRun_chooseApp)))
	}

	private fun onShareLoadingChanged(isLoading: Boolean) {
		if (isLoading) {
			findViewById<LoadingButton>(R.id.buttonShare).startLoading()
		}
		else {
			findViewById<LoadingButton>(R.id.buttonShare).stopLoading()
		}
	}

	/**
	 * The camera tile is always added first with no payload, followed by one item per background.
	 * For example, three backgrounds give four items, with the camera at position 0.
	 */
	private fun onBackgroundsChanged(backgrounds: List<ShareBackgroundListItem>) {
		val listItems = mutableListOf<ListItem>()

		listItems.add(ListItem(ShareBackgroundAdapter.VIEW_TYPE_CAMERA, null))

		listItems.addAll(backgrounds.map { ListItem(ShareBackgroundAdapter.VIEW_TYPE_BACKGROUND, it) })

		backgroundAdapter.setData(listItems)
	}

	/**
	 * Only PhotoSource has a visible effect; every other message is ignored here.
	 */
	private fun onMessageChanged(message: Message) {
		when (message) {
			is Message.PhotoSource -> {
				val fragment = MediaOptionsMenuFragment.newInstance()
				fragment.show(supportFragmentManager, null)
			}

			else -> {}
		}
	}

	private fun onNavigationRequested(navigation: Navigation) {
		when (navigation) {
			is Navigation.Camera -> {
				val intent = navigation.filePicker.createCameraIntent()

				// If the FilePicker returns no intent, nothing is launched and no result will
				// arrive.
				if (intent != null) {
					startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
				}
			}

			is Navigation.Gallery -> {
				val intent = navigation.filePicker.createPickerIntent()

				if (intent != null) {
					startActivityForResult(intent, REQUEST_IMAGE_PICKER)
				}
			}
		}
	}

	/**
	 * Each error shows a one-line toast and leaves the screen open.
	 */
	private fun onErrorOccurred(error: Error) {
		when (error) {
			Error.NO_MATCHING_APP_INSTALLED_ERROR -> showToast(R.string.general_noMatchingAppInstalled_error)
			Error.PICKED_FILE_PROCESSING_ERROR -> showToast(R.string.general_chosenImageCouldNotBeOpened_error)
			Error.UNABLE_TO_CREATE_CAMERA_FILE_ERROR -> showToast(R.string.general_couldNotCreateCameraFile_error)
		}
	}

	// endregion

}
