/*
 * Shows a bottom sheet whose buttons are built at runtime from a menu resource passed in the
 * arguments. newInstance stores the resource id, and onViewCreated inflates it into a MenuBuilder
 * and adds one MaterialButton per visible item to the layoutRoot container. Clicks go to a
 * listener found in onAttach and then close the sheet, and onDetach clears that listener.
 */
package be.meltemex.start2run.ui.general

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder

import be.meltemex.start2run.R

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class MenuFragment : BottomSheetDialogFragment() {
    interface MenuClickListener {
        fun onMenuItemClicked(menuItemId: Int)
    }

    private var menuClickListener: MenuClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to 0 when the fragment has no arguments; newInstance always puts this key.
        val menuRes = arguments?.getInt(EXTRA_MENU_RES) ?: 0
        val menuBuilder = MenuBuilder(view.context)
        val inflater = SupportMenuInflater(view.context)
        inflater.inflate(menuRes, menuBuilder)

        // Only visible items become buttons, so items hidden in the resource are skipped.
        val items = menuBuilder.visibleItems
        for (item in items) {
            val button = MaterialButton(view.context)
            button.text = item.title
            button.setOnClickListener {
                // Each lambda captures its own item, so each button reports its own id; if no host
                // implements the interface the listener is null and the click only dismisses.
                menuClickListener?.onMenuItemClicked(item.itemId)
                dismiss()
            }

            this.view!!.findViewById<LinearLayout>(R.id.layoutRoot).addView(button)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the activity context, so a sheet shown by a
        // fragment reports to that fragment first.
        menuClickListener = parentFragment as? MenuClickListener
            ?: context as? MenuClickListener
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached sheet no longer calls into it.
        menuClickListener = null
    }

    companion object {
        private const val EXTRA_MENU_RES = "menuRes"

        fun newInstance(menuRes: Int): MenuFragment {
            val bundle = Bundle()
            bundle.putInt(EXTRA_MENU_RES, menuRes)

            val fragment = MenuFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
