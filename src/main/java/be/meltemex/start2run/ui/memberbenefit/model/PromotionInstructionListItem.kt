package be.meltemex.start2run.ui.memberbenefit.model

import be.meltemex.start2run.api.model.PromotionInfo

/**
 * One numbered instruction of a promotion; sequence starts at 1.
 */
data class PromotionInstructionListItem(val sequence: Int, val promotionInfo: PromotionInfo)
