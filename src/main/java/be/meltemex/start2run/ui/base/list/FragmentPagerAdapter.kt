/*
 * Serves a replaceable list of prebuilt fragments to a ViewPager2 page adapter. Page ids come from
 * each fragment's hashCode, so after setFragments the adapter can tell which pages are still
 * present.
 */
package be.meltemex.start2run.ui.base.list

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var fragments: List<Fragment> = listOf()

    fun setFragments(fragments: List<Fragment>) {
        this.fragments = fragments

        notifyDataSetChanged()
    }

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]

    override fun getItemId(position: Int) = fragments[position].hashCode().toLong()

    /**
     * Must agree with getItemId, or kept pages would be treated as removed.
     */
    override fun containsItem(itemId: Long) = fragments.any { it.hashCode().toLong() == itemId }
}
