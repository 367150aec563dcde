package be.meltemex.start2run.views.map

/**
 * NONE draws no background, NORMAL the plain background; polylines are drawn with both.
 */
enum class MapType {
    NONE,
    NORMAL
}
