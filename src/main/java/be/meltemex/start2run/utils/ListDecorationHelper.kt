/*
 * Builds RecyclerView item decorations from the flexible-divider library's horizontal and vertical
 * builders, for the app's various lists. Some factories set a fixed colour, size and margin.
 * Others install per-position providers that ask getViewType for the view type of the item at a
 * divider's position and of the item after it, then pick a size, colour, margin, drawable or
 * visibility. getViewType returns -1 when there is no adapter or the position is out of range, so
 * a check on the next item never matches at the last item. The only state is the Context captured
 * by the provider lambdas.
 */
package be.meltemex.start2run.utils

import android.content.Context
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.views.DividerWithPaddingDrawable
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration

object ListDecorationHelper {

    /**
     * Draws a thin divider with a left inset of spacing_regular; the right inset is
     * spacing_regular only when addRightMargin is true, else spacing_none.
     */
    fun createDividerDecoration(
        context: Context,
        addRightMargin:Boolean = false
    ): RecyclerView.ItemDecoration{
        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider)
            .sizeResId(R.dimen.general_divider)
            .marginResId(
                R.dimen.spacing_regular, if (addRightMargin) R.dimen.spacing_regular else R.dimen.spacing_none
            )
            .build()
    }

    /**
     * Uses a transparent divider of the given size as plain gaps between items: a horizontal
     * divider for a vertical list, a vertical divider otherwise.
     */
    fun createPaddingDecoration(
        context:Context,
        spacingResId:Int = R.dimen.spacing_regular,
        verticalList: Boolean = true
    ) : RecyclerView.ItemDecoration {

        return if(verticalList)
            HorizontalDividerItemDecoration.Builder(context)
                .colorResId(R.color.general_divider_transparent)
                .sizeResId(spacingResId)
                .build()
        else
            VerticalDividerItemDecoration.Builder(context)
                .colorResId(R.color.general_divider_transparent)
                .sizeResId(spacingResId)
                .build()

    }

    fun createChatDecoration(
        context:Context
    ) : RecyclerView.ItemDecoration {

        return HorizontalDividerItemDecoration.Builder(context)
            .marginProvider(object : HorizontalDividerItemDecoration.MarginProvider{
                override fun dividerRightMargin(position: Int, recyclerView: RecyclerView): Int {
                    // getViewType(-1) would already give -1, but returning here skips the two
                    // lookups; the result is the same 0.
                    if (position == -1) return 0
                    val thisViewType = getViewType(position, recyclerView)
                    val nextViewType = getViewType(position + 1, recyclerView)

                    // Two consecutive type-4 items get a spacing_large right inset; every other
                    // pair gets 0, so the divider spans the full width.
                    if (thisViewType == 4 && nextViewType == 4) {
                        return context.resources.getDimensionPixelSize(R.dimen.spacing_large)
                    }

                    return 0
                }

                override fun dividerLeftMargin(position: Int, recyclerView: RecyclerView): Int {
                    if (position == -1) return 0
                    val thisViewType = getViewType(position, recyclerView)
                    val nextViewType = getViewType(position + 1, recyclerView)

                    // Mirrors the right margin, so a divider between two type-4 items is inset by
                    // spacing_large on both sides.
                    if (thisViewType == 4 && nextViewType == 4) {
                        return context.resources.getDimensionPixelSize(R.dimen.spacing_large)
                    }

                    return 0
                }

            })
            .colorProvider { position, parent ->
                if (position == -1) return@colorProvider 0
                // The colour provider runs at draw time, so the divider can follow the item's
                // current alpha.
                val thisViewType = getViewType(position, parent)
                val nextViewType = getViewType(position + 1, parent)

                if (thisViewType == 4 && nextViewType == 4) {
                    val dividerColor = ContextCompat.getColor(context, R.color.general_divider_transparent_black)
                    // shr and `and` apply left to right, so this is (color shr 24) and 255: the
                    // alpha byte, with sign extension masked off.
                    val dividerAlpha =  dividerColor shr 24 and 255
                    // When no view holder is bound at that position, full opacity (1.0) is
                    // assumed.
                    val itemAlpha = parent.findViewHolderForAdapterPosition(position)?.itemView?.alpha ?: 1.0f

                    // Scales the colour's alpha by the item's alpha; for example, alpha 128 with
                    // an item alpha of 0.5 gives 64.
                    return@colorProvider ColorUtils.setAlphaComponent(dividerColor,(dividerAlpha * itemAlpha).toInt())
                }
                ContextCompat.getColor(context, R.color.general_divider_transparent)
            }
            .sizeProvider { position, parent ->
                if (position == -1) return@sizeProvider 0
                // Any layout manager that is not a LinearLayoutManager is treated as not reversed.
                val reverseLayout = (parent.layoutManager as? LinearLayoutManager)?.reverseLayout ?: false
                var thisViewType = getViewType(position, parent)
                var nextViewType = getViewType(position + 1, parent)
                // in a reversed layout the next item is drawn above this one
                if (reverseLayout) {
                    // After the swap, the item drawn above the gap is tested as "this". For
                    // example, types 3 then 1 fall through to spacing_regular when not reversed,
                    // but become 1 then 3 when reversed and get spacing_xxxsmall.
                    val tmp = thisViewType
                    thisViewType = nextViewType
                    nextViewType = tmp
                }

                // Branches are tried in order; a pair matching none of them, including any pair
                // where next is -1 at the end of the list, gets spacing_regular.
                if (thisViewType == 4 && nextViewType == 4) {
                    return@sizeProvider context.resources.getDimensionPixelSize(R.dimen.general_divider)
                }
                else if(thisViewType == 3 && (nextViewType == 3 || nextViewType == 4)){
                    return@sizeProvider context.resources.getDimensionPixelSize(R.dimen.spacing_xxxsmall)
                }
                else if((thisViewType  == 1 || thisViewType == 2) && (nextViewType == 3 || nextViewType ==  4)){
                    return@sizeProvider context.resources.getDimensionPixelSize(R.dimen.spacing_xxxsmall)
                }
                else if((thisViewType  == 1 || thisViewType == 2) && nextViewType == 2){
                    return@sizeProvider context.resources.getDimensionPixelSize(R.dimen.spacing_xxxsmall)
                }

                context.resources.getDimensionPixelSize(R.dimen.spacing_regular)

            }.build()
    }

    /**
     * Every divider uses a DividerWithPaddingDrawable, inset spacing_regular on the left only.
     */
    fun createSchemesDecoration(context:Context): RecyclerView.ItemDecoration{

        return HorizontalDividerItemDecoration.Builder(context)
            .drawableProvider { position,parent ->
                val thisViewType = getViewType(position, parent)
                val nextViewType = getViewType(position + 1, parent)

                // Only a type-1 item followed by a type-0 item gets a drawable built with
                // spacing_large as bottomPaddingRes.
                if (thisViewType == 1 && nextViewType == 0){
                    DividerWithPaddingDrawable(context,bottomPaddingRes = R.dimen.spacing_large)
                }else{
                    DividerWithPaddingDrawable(context)
                }
            }
            .marginResId(
                R.dimen.spacing_regular, R.dimen.spacing_none
            )
            .build()
    }

    /**
     * Same scheme as createSchemesDecoration, but keyed on a type-2 item followed by a type-1
     * item.
     */
    fun createTrainingsDecoration(context: Context): RecyclerView.ItemDecoration{
        return HorizontalDividerItemDecoration.Builder(context)
            .drawableProvider { position,parent ->
                val thisViewType = getViewType(position, parent)
                val nextViewType = getViewType(position + 1, parent)

                if (thisViewType == 2 && nextViewType == 1){
                    DividerWithPaddingDrawable(context,bottomPaddingRes = R.dimen.spacing_large)
                }else{
                    DividerWithPaddingDrawable(context)
                }
            }
            .marginResId(
                R.dimen.spacing_regular, R.dimen.spacing_none
            )
            .build()
    }

    /**
     * The library's visibility provider answers whether to hide a divider, so true hides it.
     */
    fun createTrainingDetailDecoration(context:Context): RecyclerView.ItemDecoration{

        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider)
            .sizeResId(R.dimen.general_divider)
            .marginResId(
                R.dimen.spacing_regular, R.dimen.spacing_none
            )
            .visibilityProvider { position, parent ->
                val thisViewType = getViewType(position, parent)
                // Hides the divider under every item except type 3, so only type-3 items get one.
                thisViewType != 3
            }
            .build()
    }

    /**
     * showLastDivider also draws a divider after the final item, subject to the same visibility
     * check.
     */
    fun createCoachesDecoration(context:Context): RecyclerView.ItemDecoration{

        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider)
            .sizeResId(R.dimen.general_divider)
            .marginResId(
                R.dimen.spacing_regular, R.dimen.spacing_regular
            )
            .showLastDivider()
            .visibilityProvider { position, parent ->
                val thisViewType = getViewType(position, parent)
                // True hides the divider, so items of type 2 get none and all other items keep
                // theirs.
                thisViewType == 2
            }
            .build()
    }

    /**
     * Transparent gaps below each item: spacing_xxsmall under type 7, spacing_regular under any
     * other type, including -1.
     */
    fun createProfileDecoration(context:Context): RecyclerView.ItemDecoration{

        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider_transparent)
            .sizeProvider { position, parent ->
                val thisViewType = getViewType(position, parent)

                if (thisViewType == 7){
                    context.resources.getDimensionPixelSize(R.dimen.spacing_xxsmall)
                }
                else{
                    context.resources.getDimensionPixelSize(R.dimen.spacing_regular)
                }
            }
            .build()
    }

    /**
     * Same as createProfileDecoration, but the small gap goes under type 2.
     */
    fun createChallengesDecoration(context:Context): RecyclerView.ItemDecoration{

        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider_transparent)
            .sizeProvider { position, parent ->
                val thisViewType = getViewType(position, parent)

                if (thisViewType == 2){
                    context.resources.getDimensionPixelSize(R.dimen.spacing_xxsmall)
                }
                else{
                    context.resources.getDimensionPixelSize(R.dimen.spacing_regular)
                }
            }
            .build()
    }

    /**
     * The provider returns true to hide, so dividers appear only under items of type 2, 3 or 7,
     * including the last item if it has one of those types.
     */
    fun createTreadmillDecoration(context:Context): RecyclerView.ItemDecoration{
        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider)
            .sizeResId(R.dimen.general_divider)
            .marginResId(
                R.dimen.spacing_regular, R.dimen.spacing_regular
            )
            .showLastDivider()
            .visibilityProvider { position, parent ->
                val thisViewType = getViewType(position, parent)
                thisViewType != 2 && thisViewType !=  3 && thisViewType != 7
            }
            .build()
    }

    /**
     * Like createTreadmillDecoration, but dividers appear only under items of type 2 or 3.
     */
    fun createHeartRateMonitorDecoration(context:Context): RecyclerView.ItemDecoration{

        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider)
            .sizeResId(R.dimen.general_divider)
            .marginResId(
                R.dimen.spacing_regular, R.dimen.spacing_regular
            )
            .showLastDivider()
            .visibilityProvider { position, parent ->
                val thisViewType = getViewType(position, parent)
                thisViewType != 2 && thisViewType !=  3
            }
            .build()
    }

    /**
     * Transparent vertical gaps of spacing_small between items of a horizontal list.
     */
    fun createTrainingSmallDecoration(context: Context): RecyclerView.ItemDecoration{
        return VerticalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_divider_transparent)
            .sizeResId(R.dimen.spacing_small)
            .build()
    }

    /**
     * Spacing below each item, drawn in a transparent background colour and chosen from the item's
     * type and the next item's type.
     */
    fun createMemberBenefitDecoration(context: Context): RecyclerView.ItemDecoration {
        return HorizontalDividerItemDecoration.Builder(context)
            .colorResId(R.color.general_background_transparent)
            .sizeProvider { position, parent ->
                val thisViewType = getViewType(position, parent)
                val nextViewType = getViewType(position + 1, parent)

                // spacing below an item depends on its view type and on the next one's
                @DimenRes val heightRes = if(thisViewType == 0){
                    R.dimen.spacing_regular
                }
                else if(thisViewType == 1 &&  nextViewType == 2){
                    R.dimen.spacing_xxsmall
                }
                else if(thisViewType == 1 || thisViewType == 2){
                    R.dimen.spacing_large
                }
                else if(thisViewType == 3 || thisViewType == 4){
                    R.dimen.spacing_small
                }
                else if(thisViewType == 5 && nextViewType == 5){
                    R.dimen.spacing_xxsmall
                }
                else if(thisViewType == 5 && nextViewType == 6){
                    R.dimen.spacing_large
                }
                else if(thisViewType == 6 || thisViewType == 7 && nextViewType == 7){
                    R.dimen.spacing_xxsmall
                }else{
                    // 0 marks "no spacing" and is not a dimension resource id.
                    0
                }

                when{
                    // Only a real resource id is looked up; 0 maps straight to 0 pixels.
                    heightRes != 0 -> context.resources.getDimensionPixelSize(heightRes)
                    else -> 0
                }
            }
            .build()
    }

    /**
     * Returns the adapter's view type, or -1 when the adapter is null or the position is outside 0
     * until itemCount. This lets callers probe position + 1 at the last item safely.
     */
    private fun getViewType(position: Int, recyclerView: RecyclerView):Int{
        val adapter = recyclerView.adapter
        if(adapter == null || position < 0 || position >= adapter.itemCount) return -1
        return adapter.getItemViewType(position)
    }

}
