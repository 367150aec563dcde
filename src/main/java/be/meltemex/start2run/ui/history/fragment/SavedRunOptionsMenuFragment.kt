/*
 * Shows a bottom sheet whose delete button tells the host screen and then dismisses the sheet. The
 * host is found by casting the attached context to OptionsMenuClickListener in onAttach, and
 * onDetach clears it again. Clicks therefore reach a host only while it implements the interface
 * and the fragment is attached.
 */
package be.meltemex.start2run.ui.history.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import be.meltemex.start2run.R

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SavedRunOptionsMenuFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance() = SavedRunOptionsMenuFragment()
    }

    interface OptionsMenuClickListener {

        fun onDeleteClicked()
    }

    private var optionsMenuClickListener: OptionsMenuClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as? cast leaves the listener null when the host does not implement the interface, so
        // a click then only dismisses the sheet.
        optionsMenuClickListener = context as? OptionsMenuClickListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_saved_run_options_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonDelete).setOnClickListener {
            optionsMenuClickListener?.onDeleteClicked()
            dismiss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        optionsMenuClickListener = null
    }
}
