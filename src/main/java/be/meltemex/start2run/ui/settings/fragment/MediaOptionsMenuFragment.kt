/*
 * Shows a bottom sheet with a camera button and a gallery button, and reports the choice to the
 * hosting context if that context implements OptionsMenuClickListener. The listener is looked up
 * in onAttach and cleared in onDetach, so it is only set while the fragment is attached. Each
 * button reports its choice first and then dismisses the sheet.
 */
package be.meltemex.start2run.ui.settings.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import be.meltemex.start2run.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MediaOptionsMenuFragment : BottomSheetDialogFragment() {

    private var optionsMenuClickListener: OptionsMenuClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the context does not implement the interface, the safe cast leaves the listener null,
        // and the buttons then only close the sheet.
        optionsMenuClickListener = context as? OptionsMenuClickListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media_options_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonOpenCamera)
            .setOnClickListener {
                // The choice is reported before dismiss(). With no listener set, the click just
                // closes the sheet.
                optionsMenuClickListener?.onOpenCameraClicked()
                dismiss()
            }

        requireView().findViewById<Button>(R.id.buttonOpenGallery)
            .setOnClickListener {
                optionsMenuClickListener?.onOpenGalleryClicked()
                dismiss()
            }

    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops the fragment from holding on to the host after it detaches.
        optionsMenuClickListener = null
    }

    interface OptionsMenuClickListener {
        fun onOpenGalleryClicked()
        fun onOpenCameraClicked()
    }

    companion object {
        fun newInstance(): MediaOptionsMenuFragment {
            return MediaOptionsMenuFragment()
        }
    }
}
