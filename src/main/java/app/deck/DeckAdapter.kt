/*
 * Runs a RecyclerView deck that shows a mixed list of data items, each drawn by a holder class
 * paired with its data class in a TypeRegistry. getItemViewType looks up a type id from an item's
 * class, and onCreateViewHolder turns that id back into a holder class and builds it by
 * reflection. Start, stop, pause and resume calls go out on background threads to every item and
 * to every holder that has been bound and not yet recycled. A local broadcast carries an index:
 * detached holders send it, and this adapter's receiver keeps the highest value in lastIndex,
 * which is passed to each bind.
 */
package app.deck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.bubble.BubbleDayList
import app.bubble.DatePagerViewHolder
import app.cinema.CinemaListHolder
import app.cinema.CinemaRankingItem
import app.deck2.GourmetDeckItem
import app.deck2.GourmetHolder
import app.deck3.DeckScheduleData
import app.deck3.DeckScheduleHolder
import app.events.ui.EventListHolder
import app.events.ui.EventInfo
import app.gadget.ui.GadgetHistoryViewHolder
import app.gadget.ui.GadgetRecentHistory
import app.home.shortcut.ApplianceCardHolder
import app.home.shortcut.HomeShortcutProvider
import app.localnews.LocalNewsItem
import app.localnews.LocalNewsViewHolder
import app.news.NewsListItem
import app.news.NewsViewHolder
import app.program.rating.ProgramRatingItem
import app.program.rating.ProgramRatingViewHolder
import app.syvivex.SyviVexLoader
import app.syvivex.SyviVexViewHolder
import app.summary.ContentViewHolder
import app.summary.SummaryCards
import app.widget2.DailyInfo
import app.widget2.HolidayViewHolder
import bubble.DeckHeaderHolder
import bubble.HeadData
import deck.weather.DeckWeatherHolder
import deck.weather.DeckWeatherHolderData
import home.cards.HomeSummaryData
import home.cards.SectionViewHolder
import jp.co.welrirel.android.emopar.deck2.holders.spot2.Spot2Holder
import jp.co.welrirel.android.emopar.deck2.holders.spot2.SpotViewHolder
import app.list.BaseHolder
import app.list.ListItem
import base.TypeRegistry
import tvrecommend.ui.TvRecommendListLoader
import tvrecommend.ui.TvRecommendMenuViewHolder
import ui.trends.TrendDataModel
import ui.trends.TrendSectionViewHolder
import future.FutureHolder
import future.FutureItem
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.reflect.KClass

class DeckAdapter : RecyclerView.Adapter<BaseHolder>() {
    /**
     * Three hours is 10,800,000 ms, and isTimedOut measures it from createdAt.
     */
    private val timeoutMillis = TimeUnit.HOURS.toMillis(3)
    private val items = mutableListOf<ListItem>()
    /**
     * Each data class added to the list needs a pair registered here so that getItemViewType and
     * onCreateViewHolder can resolve it.
     */
    private val typeRegistry = TypeRegistry()
    /**
     * Holds the holders that have been bound and not yet recycled, so the lifecycle methods below
     * can reach them. Guarded by its own lock.
     */
    private val holders = mutableListOf<BaseHolder>()
    private val createdAt = System.currentTimeMillis()

    /**
     * This is the highest index received by the animation receiver. It is never lowered, and it
     * goes to every bind.
     */
    private var lastIndex = 0
    /**
     * When this is nonzero, onViewDetachedFromWindow sends an index broadcast. Zero sends nothing.
     */
    private var mode = 0
    private var animationReceiver: BroadcastReceiver? = null
    private var context: Context? = null

    init {
        typeRegistry.register(DeckHeaderHolder::class.java, HeadData::class.java)
        typeRegistry.register(NewsViewHolder::class.java, NewsListItem::class.java)
        typeRegistry.register(LocalNewsViewHolder::class.java, LocalNewsItem::class.java)
        typeRegistry.register(DeckWeatherHolder::class.java, DeckWeatherHolderData::class.java)
        typeRegistry.register(TvRecommendMenuViewHolder::class.java, TvRecommendListLoader::class.java)
        typeRegistry.register(ContentViewHolder::class.java, SummaryCards::class.java)
        typeRegistry.register(FutureHolder::class.java, FutureItem::class.java)
        typeRegistry.register(TrendSectionViewHolder::class.java, TrendDataModel::class.java)
        typeRegistry.register(SyviVexViewHolder::class.java, SyviVexLoader::class.java)
        typeRegistry.register(HolidayViewHolder::class.java, DailyInfo::class.java)
        typeRegistry.register(GadgetHistoryViewHolder::class.java, GadgetRecentHistory::class.java)
        typeRegistry.register(DeckScheduleHolder::class.java, DeckScheduleData::class.java)
        typeRegistry.register(EventListHolder::class.java, EventInfo::class.java)
        typeRegistry.register(CinemaListHolder::class.java, CinemaRankingItem::class.java)
        typeRegistry.register(SectionViewHolder::class.java, HomeSummaryData::class.java)
        typeRegistry.register(DatePagerViewHolder::class.java, BubbleDayList::class.java)
        typeRegistry.register(ApplianceCardHolder::class.java, HomeShortcutProvider::class.java)
        typeRegistry.register(SpotViewHolder::class.java, Spot2Holder::class.java)
        typeRegistry.register(GourmetHolder::class.java, GourmetDeckItem::class.java)
        typeRegistry.register(ProgramRatingViewHolder::class.java, ProgramRatingItem::class.java)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return typeRegistry.getTypeId(items[position]::class.java)
    }

    /**
     * Every item is renumbered because all items after index shift by one. For example, inserting
     * X at 1 into [A, B] gives A=0, X=1, B=2.
     */
    fun insertItem(index: Int, data: ListItem) {
        synchronized(items) {
            items.add(index, data)
            items.forEachIndexed{ index, item -> item.position = index }
        }
    }

    fun addItem(data: ListItem) {
        synchronized(items) {
            // it holds consequent position
            data.position = if (items.isEmpty()) 0 else items.size
            items.add(data)
        }
    }

    /**
     * Returns the first item that is an instance of the class, so subclasses match too. Returns -1
     * when nothing matches.
     */
    fun findIndex(protectCls: KClass<*>): Int {
        return items.indexOfFirst { protectCls.isInstance(it) }
    }

    /**
     * Returns the isEmpty flag of the first matching item. Returns false when no item matches.
     */
    fun matchesFirstFlag(protectCls: KClass<*>): Boolean {
        val item = items.firstOrNull { protectCls.isInstance(it) }
        return item?.isEmpty ?: false
    }

    /**
     * Becomes true once three hours have passed since the adapter was constructed.
     */
    fun isTimedOut(): Boolean {
        if (createdAt < 0) {
            return false
        }
        return System.currentTimeMillis() - createdAt >= timeoutMillis
    }

    override fun onBindViewHolder(viewHolder: BaseHolder, position: Int) {
        if (items.size < position) {
            // invalid
            return
        }
        // The current lastIndex goes with each bind. A holder is recorded only once, however often
        // it is rebound.
        viewHolder.bind(items[position], lastIndex)
        synchronized(holders) {
            if (!holders.contains(viewHolder)) holders.add(viewHolder)
        }
    }

    override fun onCreateViewHolder(rootView: ViewGroup, type: Int): BaseHolder {
        // The holder is built by reflection, so each registered holder class must have a public
        // (LayoutInflater, ViewGroup) constructor. Otherwise getConstructor throws
        // NoSuchMethodException.
        return typeRegistry.create(type)
                .getConstructor(LayoutInflater::class.java, ViewGroup::class.java)
                .newInstance(LayoutInflater.from(rootView.context), rootView)
    }

    fun registerAnimationReceiver(context: Context) {
        // The context is stored here because stopAnimations and onViewDetachedFromWindow use it
        // later. Without this call, detach broadcasts are skipped.
        this.context = context
        val intentFilter = IntentFilter("jp.co.welrirel.android.emopar.deck2.manage.ANIMATION_START")
        animationReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // keep the highest index announced so far
                val index = intent.getIntExtra("Index", 0)
                // For example, receiving 3 and then 1 leaves lastIndex at 3.
                if (index > lastIndex)
                    lastIndex = index
            }
        }
        val lm = LocalBroadcastManager.getInstance(context)
        lm.registerReceiver(animationReceiver as BroadcastReceiver, intentFilter)

        // start all items
        thread {
            synchronized(items) {
                for (item in items)
                    item.onStart()
            }
            synchronized(holders) {
                for (holder in holders) {
                    holder.onStart()
                }
            }
        }
    }

    fun stopAnimations() {
        if (animationReceiver != null) {
            // The receiver is set only in registerAnimationReceiver, which also sets context, so a
            // non-null receiver means context has been set.
            val lm = LocalBroadcastManager.getInstance(context!!)
            lm.unregisterReceiver(animationReceiver as BroadcastReceiver)
        }
        // stop all items
        thread {
            synchronized(items) {
                for (item in items)
                    item.onStop()
            }
            synchronized(holders) {
                for (holder in holders) {
                    holder.onStop()
                }
            }
        }
    }

    fun pauseAll() {
        // Each call starts a separate thread, so nothing orders this pause against a start, stop
        // or resume called close to it.
        thread {
            synchronized(items) {
                for (item in items)
                    item.onPause()
            }
            synchronized(holders) {
                for (holder in holders) {
                    holder.onPause()
                }
            }
        }
    }

    fun resumeAll() {
        thread  {
            synchronized(items) {
                for (item in items)
                    item.onResume()
            }
            synchronized(holders) {
                for (holder in holders) {
                    holder.onResume()
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: BaseHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: BaseHolder) {
        // The broadcast uses the action this adapter's own receiver listens for, so a detach can
        // raise lastIndex. For example, a holder at position 4 sends 5.
        if (mode != 0) {
            val intent = Intent("jp.co.welrirel.android.emopar.deck2.manage.ANIMATION_START")
            intent.putExtra("Index", holder.position + 1)
            context?.let {
                val lm = LocalBroadcastManager.getInstance(it)
                lm.sendBroadcast(intent)
            }
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: BaseHolder) {
        super.onViewRecycled(holder)
        // Removing the holder stops later start, stop, pause and resume calls from reaching a
        // recycled view.
        holder.onRecycle()
        synchronized(holders) {
            holders.remove(holder)
        }
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun replaceItem(data: ListItem) {
        synchronized(items) {
            // Matching uses the new item's runtime class, so a subclass instance in the list can
            // also be replaced. The new item takes over the old index. The lock is reentrant, so
            // calling addItem here is allowed.
            val index = findIndex(data::class)
            if (index >= 0) {
                items.removeAt(index)
                data.position = index
                items.add(index, data)
            } else addItem(data)
        }
    }

}
