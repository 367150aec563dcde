package be.meltemex.start2run.ui.memberbenefit.model

import be.meltemex.start2run.api.model.PromotionCode

/**
 * The code row of a promotion: isLoading while a claim runs, the claimed code, or the error the
 * claim gave, with labels in the coach's language.
 */
data class PromotionCodeListItem(val isLoading: Boolean,
                                 val promotionCode: PromotionCode?,
                                 val errorMessage: String?,
                                 val coachLanguage: String?,
                                 val hasPromotionCode: Boolean)
