/*
 * Builds the member benefits screen as one mixed list of rows: an empty state, a toolbar, headers,
 * a horizontal promotions carousel, articles, and a read-all-articles button. View types 1 to 6
 * choose the holder, and only header, promotions and article rows get data in bind. One
 * MemberBenefitsAdapterListener receives every click. It is also handed to the nested
 * PromotionsAdapter, so promotion taps and the carousel's load-more calls reach the same object.
 * Diffing between data sets is done by MemberBenefitsDiffUtilCallback.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.extensions.addLoadMoreListener
import be.meltemex.start2run.extensions.fromHtml
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Header
import be.meltemex.start2run.ui.general.list.HeaderViewHolder
import be.meltemex.start2run.ui.home.list.utils.MemberBenefitsDiffUtilCallback
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem

import com.google.android.material.button.MaterialButton

class MemberBenefitsAdapter(private val listener: MemberBenefitsAdapterListener) : BaseAdapter() {

    companion object {
        /**
         * Passed to addLoadMoreListener on the promotions carousel when it decides to ask the
         * listener for the next page.
         */
        private const val LOAD_NEXT_PAGE_RESULTS_OFFSET = 15

        const val VIEW_TYPE_EMPTY = 1
        const val VIEW_TYPE_TOOLBAR = 2
        const val VIEW_TYPE_HEADER = 3
        const val VIEW_TYPE_PROMOTIONS = 4
        const val VIEW_TYPE_ARTICLE = 5
        const val VIEW_TYPE_READ_ALL_ARTICLES = 6
    }

    /**
     * Gives the base adapter the comparison rules for this screen's rows, so the same rule is used
     * every time the data is replaced.
     */
    override fun getDiffCallback(oldData: List<ListItem>, newData: List<ListItem>): DiffUtil.Callback {
        return MemberBenefitsDiffUtilCallback(oldData, newData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The empty, toolbar and read-all holders get no item in bind, because their content is
        // fixed in the layout or in click listeners set at creation. An unknown view type throws
        // IllegalStateException.
        return when (viewType) {
            VIEW_TYPE_EMPTY -> EmptyViewHolder.create(parent)
            VIEW_TYPE_TOOLBAR -> ToolbarViewHolder.create(parent, listener)
            VIEW_TYPE_HEADER -> HeaderViewHolder.create(parent, listener)
            VIEW_TYPE_PROMOTIONS -> PromotionsViewHolder.create(parent, listener)
            VIEW_TYPE_ARTICLE -> ArticleViewHolder.create(parent, listener)
            VIEW_TYPE_READ_ALL_ARTICLES -> ReadAllArticlesViewHolder.create(parent, listener)
            else ->
                throw IllegalStateException("Invalid view type $viewType")
        }
    }

    /**
     * Holders not listed here are skipped. Each listed cast throws ClassCastException if the row's
     * item does not have the expected type.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(item as Header)
            }
            is PromotionsViewHolder -> {
                // Generics are erased at runtime, so this cast only checks that the item is a
                // List; a wrong element type fails later, when an element is read as a
                // PromotionItem.
                @Suppress("UNCHECKED_CAST")
                holder.bind(item as List<PromotionItem>)
            }
            is ArticleViewHolder -> {
                holder.bind(item as Article)
            }
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): EmptyViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_challenges_empty, parent, false)
                return EmptyViewHolder(view)
            }
        }
    }

    class ToolbarViewHolder(view: View, private val clickListener: MemberBenefitsAdapterListener) :
        RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, clickListener: MemberBenefitsAdapterListener): ToolbarViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_challenges_toolbar, parent, false)
                return ToolbarViewHolder(view, clickListener)
            }
        }

        /**
         * Set up once per holder, since the settings button always calls the same listener method.
         */
        init {
            itemView.findViewById<ImageButton>(R.id.buttonSettings).setOnClickListener {
                clickListener.onSettingsClicked()
            }
        }
    }

    class PromotionsViewHolder(view: View, private val listener: MemberBenefitsAdapterListener) :
        RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, clickListener: MemberBenefitsAdapterListener): PromotionsViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_promotions_list, parent, false)
                return PromotionsViewHolder(view, clickListener)
            }
        }

        /**
         * One nested adapter per holder. It is created with the shared listener, so promotion
         * clicks travel up to the screen's listener.
         */
        private val adapter: PromotionsAdapter = PromotionsAdapter(listener)

        init {
            itemView.findViewById<RecyclerView>(R.id.recyclerViewPromotions).adapter = adapter
            // The adapter, the load-more listener and the snap helper are attached once, when the
            // holder is created. Later binds only replace data, so these hooks stay in place when
            // the holder is reused.
            itemView.findViewById<RecyclerView>(R.id.recyclerViewPromotions).addLoadMoreListener(
                LOAD_NEXT_PAGE_RESULTS_OFFSET
            ) { listener.onPromotionsListScrolledToEnd() }

            // PagerSnapHelper settles the carousel on one promotion after each fling, instead of
            // stopping between items.
            PagerSnapHelper().attachToRecyclerView(itemView.findViewById(R.id.recyclerViewPromotions))
        }

        /**
         * Wraps each promotion in a ListItem with the nested adapter's promotion view type and
         * keeps input order. For example, three promotions give three promotion rows, and an empty
         * list clears the carousel.
         */
        fun bind(promotionItems: List<PromotionItem>) {
            val items = arrayListOf<ListItem>()
            for (promotionItem in promotionItems) {
                items.add(ListItem(PromotionsAdapter.VIEW_TYPE_PROMOTION, promotionItem))
            }

            adapter.setData(items)
        }
    }

    class ArticleViewHolder(view: View, private val listener: MemberBenefitsAdapterListener) :
        RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: MemberBenefitsAdapterListener): ArticleViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_article, parent, false)
                return ArticleViewHolder(view, listener)
            }
        }

        /**
         * Assigned in bind before the click listener can read it; a reused holder reports the
         * article it shows now.
         */
        private lateinit var article: Article

        init {
            itemView.setOnClickListener { listener.onArticleClicked(article) }
        }

        fun bind(article: Article) {
            this.article = article

            ImageLoader.loadImage(itemView.findViewById(R.id.imageArticle), article.image.mediumUrl)
            itemView.findViewById<TextView>(R.id.textArticleCategory).text = article.mainCategory.name
            // Title and excerpt are rendered from HTML through the fromHtml extension, while the
            // category name is set as plain text.
            itemView.findViewById<TextView>(R.id.textArticleTitle).text = article.title.fromHtml()
            itemView.findViewById<TextView>(R.id.textArticleExcerpt).text = article.excerpt.fromHtml()
        }
    }

    class ReadAllArticlesViewHolder(view: View, private val listener: MemberBenefitsAdapterListener) :
        RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: MemberBenefitsAdapterListener): ReadAllArticlesViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_read_all_articles, parent, false)
                return ReadAllArticlesViewHolder(view, listener)
            }
        }

        init {
            itemView.findViewById<MaterialButton>(R.id.buttonReadAllArticles).setOnClickListener {
                listener.onReadAllArticlesClicked()
            }
        }
    }

    /**
     * Joins the promotions and header listener interfaces, so one object can be passed to every
     * nested holder and adapter above.
     */
    interface MemberBenefitsAdapterListener : PromotionsAdapter.PromotionsAdapterListener,
        HeaderViewHolder.HeaderViewHolderListener {
        fun onSettingsClicked()
        fun onPromotionsListScrolledToEnd()
        fun onArticleClicked(article: Article)
        fun onReadAllArticlesClicked()
    }
}
