// Stand-in for be.nextapps.core (the app maker's own library, not available): one row of a BaseAdapter list,
// its view type and the data bound to it. Written from the app's callers.
package be.nextapps.core.ui.list

class ListItem(type: Int, val data: Any?) {
    val viewType: Int = type
}
