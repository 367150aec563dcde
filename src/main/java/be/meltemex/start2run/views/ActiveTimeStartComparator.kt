/*
 * Orders items by their ActiveTime start value. A non-ActiveTime element throws
 * ClassCastException.
 */
package be.meltemex.start2run.views

import be.meltemex.start2run.model.ActiveTime

class ActiveTimeStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ActiveTime).start, (b as ActiveTime).start)
}
