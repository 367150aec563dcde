/*
 * Screen state for member benefits: the promotions with their loading flag, the coach language and
 * the articles.
 */
package be.meltemex.start2run.model

import be.meltemex.start2run.api.model.PromotionItem

data class MemberBenefitsData(
    val promotionItems: List<PromotionItem>,
    val isLoadingPromotionItems: Boolean,
    val coachLanguage: String?,
    val articles: List<Article>
)
