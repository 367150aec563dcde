package be.meltemex.start2run.ui.memberbenefit.model

import be.meltemex.start2run.api.model.PromotionItemFull

/**
 * A loaded promotion together with the state of its code row.
 */
data class PromotionDataWrapper(val promotionItem: PromotionItemFull,
                                val promotionCodeListItem: PromotionCodeListItem)
