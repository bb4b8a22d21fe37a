/*
 * Recommends stored events in three ways: by how well interest words match an event's name or
 * description, by straight-line distance from a given location, and by the dot product of
 * comma-separated embedding strings of nearby events against those of past visits. Each
 * recommender asks the repository for events near a location within a time window, then scores or
 * sorts them and cuts the result to a fixed count. The distance and similarity paths drop any
 * event whose index is in a caller-supplied list, so earlier picks can be passed in to avoid
 * repeats. All members sit in the companion object and share no state.
 */
package app.events.visit

import android.content.Context
import android.location.Location
import app.collections.CollectionUtils
import app.collections.ComparisonUtils
import app.collections.MapUtils
import kotlin.Pair as Pair2
import app.db.HomesDao
import app.db.repository
import app.interests.WordDao
import app.interests.ParcelableRecord as WordEntry
import app.util.DebugLog
import app.util2.StringUtils
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data
import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data
import java.util.concurrent.TimeUnit

abstract class EventRecommender {
    companion object {
        /**
         * Looks up each index in order through repository.getEvent and collects every result, null
         * included, before handing the list to CollectionUtils.toList.
         */
        fun loadEventsByIndexes(context: Context, indexArray: IntArray): List<EventInfo2Data?> {
            val eventList: MutableList<EventInfo2Data?> = ArrayList(indexArray.size)
            for (index in indexArray) {
                val event: EventInfo2Data? = repository.getEvent(context, index)
                eventList.add(event)
            }

            return CollectionUtils.toList(eventList)
        }

        /**
         * Turns each event's comma-separated embedding string into a list of floats, keyed by
         * event in input order. An event with a non-numeric piece is logged and left out of the
         * map, so the map can be smaller than the input. Events and their embeddings must be
         * non-null because of the !! assertions.
         */
        private fun buildEmbeddingMap(events: List<EventInfo2Data?>): MutableMap<EventInfo2Data, List<Float?>> {
            val map: MutableMap<EventInfo2Data, List<Float?>> =
                LinkedHashMap()

            for (event in events) {
                val embedding = ArrayList<Float?>()
                try {
                    for (indexStr in StringUtils.split(event!!.embedding!!, ",")) {
                        embedding.add(indexStr.toFloat())
                    }
                    map[event] = embedding
                } catch (e: NumberFormatException) {
                    DebugLog.debugLog("EventInfo2Utility", "invalid embedding:" + e.message)
                }
            }
            return map
        }

        /**
         * 興味語との一致レベルからイベントのレコメンド
         * @param context コンテキスト
         * @param loc 指定位置
         * @param startMillis 指定開始日時(ミリ秒)
         * @param endMillis 指定終了日時(ミリ秒)
         * @return レコメンドしたイベント情報リスト
         */
        fun recommendByVisitCount(
            context: Context,
            loc: Location,
            startMillis: Long,
            endMillis: Long
        ): List<EventInfo2Data?> {
            // Stays empty when there are no interest words or no event scores above zero.
            var recommendEventList: List<EventInfo2Data?> = ArrayList()

            // 興味語マスタ読込
            val entries: List<WordEntry> = WordDao.loadWordEntries(context)!! as List<WordEntry>
            // With no interest words no event can score, so this returns before the event query
            // runs.
            if (entries.size == 0) {
                return recommendEventList
            }

            // 付近のイベント一覧取得
            val eventList: List<EventInfo2Data?> =
                repository.getEventsNear(context, loc, startMillis, endMillis, 100000f)

            // 興味語を名前または説明に含むイベントかを判定
            val eventThemeMap: MutableMap<EventInfo2Data?, Int?> =
                LinkedHashMap()
            // Works over a copy of the nearby list. Each event's score is the highest level among
            // interest words found in its name or description. A word whose type is 0 stops the
            // scan and sets the score to that word's level, even when an earlier word gave a
            // higher one. For example, words (type 2, level 5) then (type 0, level 1), both in the
            // name, give a score of 1.
            for (event in CollectionUtils.copyList(eventList)) {
                val eventName = event!!.name
                val eventDesc = event.desc

                var highestHitLevel = 0
                for (entry in entries) {
                    val interestWord = entry.name
                    val themeId = entry.type

                    if (eventName != null && StringUtils.contains(
                            eventName,
                            interestWord!!,
                            true
                        )
                    ) {
                        // テーマIDが0なら即採用、それ以外は最大レベルを保持
                        if (themeId == 0) {
                            highestHitLevel = entry.level
                            break
                        } else if (highestHitLevel < entry.level) {
                            highestHitLevel = entry.level
                        }
                    }

                    // A null description skips only the description check for this word; the name
                    // check above has already run.
                    if (eventDesc == null) {
                        continue
                    } else if (StringUtils.contains(eventDesc, interestWord!!, true)) {
                        if (themeId == 0) {
                            highestHitLevel = entry.level
                            break
                        } else if (highestHitLevel < entry.level) {
                            highestHitLevel = entry.level
                        }
                    }
                }
                // A score of 0 means no word matched, so such events are not kept.
                if (highestHitLevel != 0) {
                    eventThemeMap[event] = highestHitLevel
                }
            }

            // 興味語の一致レベル順（降順）でソートして、上位4件を取得
            val sortedEntries = CollectionUtils
                .sortedWith(MapUtils.entriesOf(eventThemeMap)) { obj: Pair2<EventInfo2Data?, Int?>, o2: Pair2<EventInfo2Data?, Int?> ->
                    ComparisonUtils.compare(
                        o2.second,
                        obj.second
                    )
                }
            // The comparator passes o2 before obj, so entries run from highest level to lowest;
            // the first four are kept. Levels 3, 5, 1, 5, 2 become 5, 5, 3, 2.
            val topEntries = CollectionUtils.take(sortedEntries, 4)
            recommendEventList = CollectionUtils.mutableCopy(MapUtils.toMap(topEntries).keys)

            return recommendEventList
        }


        /**
         * 距離からイベントのレコメンド
         * @param context コンテキスト
         * @param loc 指定位置
         * @param startMillis 指定開始日時(ミリ秒)
         * @param endMillis 指定終了日時(ミリ秒)
         * @param recommendEvent 除外するイベントリスト
         * @return 指定位置から近い順のイベントリスト(最大20件)
         */
        fun recommendByDistance(
            context: Context,
            loc: Location,
            startMillis: Long,
            endMillis: Long,
            recommendEvent: List<EventInfo2Data?>
        ): List<EventInfo2Data?> {
            // This call passes no radius, unlike the calls with 100000f and 2500000f.
            val eventList = repository.getEventsNear(context, loc, startMillis, endMillis)

            // 指定イベントを除外
            val recommendEventList = excludeEvents(CollectionUtils.mutableCopy(eventList), recommendEvent)

            // Sorting is skipped for zero or one event. The comparator computes both distances in
            // metres with Location.distanceBetween on every comparison, so nothing is cached
            // between comparisons.
            if (recommendEventList.size > 1) {
                CollectionUtils.sortWith(recommendEventList) { event1, event2 ->
                    val results1 = floatArrayOf(Float.MAX_VALUE)
                    Location.distanceBetween(
                        loc.latitude, loc.longitude, event1!!.latitude, event1.longitude,
                        results1
                    )
                    val distance1 = results1[0]
                    val results2 = floatArrayOf(Float.MAX_VALUE)
                    Location.distanceBetween(
                        loc.latitude, loc.longitude, event2!!.latitude,
                        event2.longitude, results2
                    )
                    val distance2 = results2[0]
                    ComparisonUtils.compare(distance1, distance2)
                }
            }
            // Keeps the 20 nearest events that remain after exclusion.
            return CollectionUtils.take(recommendEventList, 20)
        }

        /**
         * 訪問済みイベントとのembedding類似度から自宅周辺のイベントのレコメンド
         */
        fun recommendBySimilarity(
            context: Context,
            startMillis: Long,
            recommendEvent: List<EventInfo2Data?>
        ): List<EventInfo2Data?> {
            val visitEvents = repository.getVisits(context)
            //visitEvents 去重
            val nameSet: MutableSet<String?> = HashSet()
            val visitEventList: MutableList<VisitEventInfo2Data?> = ArrayList()
            for (visitedEvent in visitEvents) {
                // Keeps the first visit for each distinct embedding string, so visits with
                // identical embeddings count once.
                if (nameSet.add(visitedEvent.embedding)) {
                    visitEventList.add(visitedEvent)
                }
            }
            if (visitEventList.size == 0) {
                return ArrayList()
            } else {
                // The search window covers 400 days (365 + 35) after startMillis.
                val aYearDuration = TimeUnit.DAYS.toMillis((365 + 35).toLong())
                val endMillis = startMillis + aYearDuration
                val homeDao = HomesDao.getHomeRecord(context)
                val location = homeDao?.location
                // Without a stored home location there is no centre for the search, so an empty
                // list is returned.
                if (location == null) {
                    return CollectionUtils.emptyList()
                }

                val eventList: List<EventInfo2Data?> =
                    repository.getEventsNear(context, location, startMillis, endMillis, 2500000f)

                // 付近イベントのEventIdとembedding配列データのcollectionを取得
                val visitEventEmbeddingMap = this.buildVisitEmbeddingMap(visitEventList)
                val eventEmbeddingMap = this.buildEmbeddingMap(eventList)

                // イベントのembeddingと訪問イベントのembedding類似度の最大値を自宅周辺のイベント毎に取得
                val checkResult: MutableMap<EventInfo2Data?, Double?> =
                    LinkedHashMap()
                // For each nearby event, finds the largest dot product with any visit that
                // isSameEvent does not match, so a visit to this very event adds nothing to its
                // score. The loop runs over the nearby event's vector length and reads the visit
                // vector at the same positions, so visit embeddings must be at least that long.
                for (eventEmbeddingEntry in eventEmbeddingMap.entries) {
                    var largestSimilarity = 0.0
                    for (visitEventEmbeddingEntry in visitEventEmbeddingMap.entries) {
                        if (!this.isSameEvent(visitEventEmbeddingEntry.key, eventEmbeddingEntry.key)) {
                            val event1 = eventEmbeddingEntry.value
                            val event2 = visitEventEmbeddingEntry.value
                            var sim = 0.0
                            for (i in event1.indices) {
                                val eventEmbedding = event1[i]!!
                                val visitEventEmbedding = event2[i]!!
                                sim += eventEmbedding * visitEventEmbedding
                            }

                            // The maximum starts at 0.0, so negative products never raise it.
                            if (largestSimilarity < sim) {
                                largestSimilarity = sim
                            }
                        }
                    }

                    // 類似度が閾値以上の場合に追加
                    if (largestSimilarity >= 0.7) {
                        // Only events whose best match reaches 0.7 or more are kept; a best of
                        // 0.72 qualifies, 0.69 does not.
                        checkResult[eventEmbeddingEntry.key] = largestSimilarity
                    }
                }

                // 類似度順（降順）でソートして、キーリストを取得
                    val sortedEntries = CollectionUtils
                        .sortedWith(MapUtils.entriesOf(checkResult)
                        )
                    { pairObj1: Pair2<EventInfo2Data?, Double?>, pairObj2: Pair2<EventInfo2Data?, Double?> ->
                        ComparisonUtils.compare(
                            pairObj2.second,
                            pairObj1.second
                        )
                    }
                // Entries are ordered by similarity from highest to lowest, using the same
                // swapped-argument comparator as the interest-level sort.
                val events = MapUtils.toMap(sortedEntries).keys


                // 指定イベントを除外
                var recommendEventList = excludeEvents(CollectionUtils.mutableCopy(events), recommendEvent)

                // 上位3つイベントに絞る
                if (recommendEventList.size > 3) {
                    // subList returns a view of the first three events of the excluded list.
                    recommendEventList = recommendEventList.subList(0, 3)
                }

                return recommendEventList
            }
        }

        /**
         * Same parsing as buildEmbeddingMap, for visit records; lines with a non-numeric piece are
         * logged and skipped.
         */
        private fun buildVisitEmbeddingMap(events: List<VisitEventInfo2Data?>): MutableMap<VisitEventInfo2Data, List<Float?>> {
            val map: MutableMap<VisitEventInfo2Data, List<Float?>> =
                LinkedHashMap()

            for (event in events) {
                val embeddings = ArrayList<Float?>()
                try {
                    for (indexStr in StringUtils.split(event!!.embedding, ",")) {
                        embeddings.add(indexStr.toFloat())
                    }
                    map[event] = embeddings
                } catch (e: NumberFormatException) {
                    DebugLog.debugLog("EventInfo2Utility", "invalid embedding:" + e.message)
                }
            }
            return map
        }

        /**
         * A visit matches an event when the names are equal and the visit starts within the
         * event's period, with the end pushed out one day.
         */
        private fun isSameEvent(visitEvent: VisitEventInfo2Data, eventData: EventInfo2Data): Boolean {
            if (visitEvent.name != eventData.name) {
                return false
            }
            val startTime = visitEvent.startTime
            val periodStart = eventData.period_start
            // Adds 86,400,000 ms (24 hours), so a visit starting at 09:00 the day after a period
            // ending at 10:00 still matches.
            val periodEnd = eventData.period_end + (1000L * 60 * 60 * 24)
            return (periodStart <= startTime && startTime <= periodEnd)
        }

        /**
         * 指定リスト内から除外リストに含まれるイベントを除外して返す
         *
         * @param events イベントリスト
         * @param excludeEvents 除外するイベントリスト
         * @return 除外後のイベントリスト
         */
        private fun excludeEvents(
            events: MutableList<EventInfo2Data?>,
            excludeEvents: List<EventInfo2Data?>
        ): MutableList<EventInfo2Data?> {
            // Works on a copy, so the caller's list is not changed; when either list is empty the
            // copy is returned unchanged.
            val eventList: MutableList<EventInfo2Data?> = CollectionUtils.mutableCopy(events)

            if ((events.size == 0 || excludeEvents.size == 0)) {
                return eventList
            }

            val conversationEventIdList = ArrayList<Int?>()
            for (event in excludeEvents) {
                // Events are matched by index, not by object equality, and entries of the
                // exclusion list must be non-null.
                conversationEventIdList.add(event!!.index)
            }

            // 除外リストに含まれる場合はリストから削除
            for (event in CollectionUtils.copyList(events)) {
                if (conversationEventIdList.contains(event!!.index)) {
                    // Removes the first element in the copy equal to this event; iterating a
                    // second copy avoids changing the list being looped over.
                    eventList.remove(event)
                }
            }
            return eventList
        }
    }

}
