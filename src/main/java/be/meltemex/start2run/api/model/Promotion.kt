/*
 * Base shape for promotions: subclasses supply the raw fields, and startDate and endDate are
 * parsed from the API date strings again on every read, not cached.
 */
package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.Image
import be.meltemex.start2run.utils.DateTimeUtil

abstract class Promotion {
    abstract val id: Int
    abstract val title: String?
    abstract val subtitle: String?

    abstract val apiStartDate: String?
    val startDate: Long? get() = apiStartDate?.let { DateTimeUtil.parseApiDate(it) }

    /**
     * A null apiEndDate gives a null endDate without calling the parser.
     */
    abstract val apiEndDate: String?
    val endDate: Long? get() = apiEndDate?.let { DateTimeUtil.parseApiDate(it) }
    abstract val image: Image?
    abstract val url: String?
    abstract val description: String?
    abstract val partner: String?
    abstract val promotionCode: PromotionCode?
}
