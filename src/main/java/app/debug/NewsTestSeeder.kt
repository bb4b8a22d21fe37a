/*
 * Shows a two-item dialog for testing news hot vectors. The first item seeds six news rows
 * carrying 200-value embeddings: one base vector, three whose dot product with the base is below
 * 0.75, and two that are small perturbations of the base. The second item clears news and hot
 * vectors stamped before the current time. VectorFactory produces every vector at unit length, so
 * its dot product measures how closely two embeddings point the same way.
 */
package app.debug

import app.db.HotVectorDao
import app.db.NewsQueries
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import java.util.Random
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.db.contact.News

class NewsTestSeeder {

    /**
     * The embedding is stored as a comma-joined string, e.g. [0.5, -0.25] becomes "0.5,-0.25".
     * READ_FLAG and USER_INTEREST start at zero.
     */
    private fun insertNews(context: Context, newsId: String, title: String, updateMillis: Long, embedding: List<Float>) {
        val values = ContentValues().apply {
            put("TITLE", title)
            put("SHORT_TITLE", "")
            put("SPEAK_PREWORD", "")
            put("PREWORD", "")
            put("PREWORD_PARTS", "")
            put("SPEAK_PREWORD_2ND", "")
            put("PREWORD_2ND", "")
            put("PREWORD_PARTS_2ND", "")
            put("SPEAK_TITLE", "")
            put("SPEAK_SUMMARY", "")
            put("READ_FLAG", 0)
            put("USER_INTEREST", 0)
            put("WORD_TYPE", "")
            put("word_popularity", 3)
            put("CATEGORY", 1)
            put("LINK", "http://www.google.com")
            put("NEWS_ID", newsId)
            put("UPDATEDATE", "")
            put("UPDATEMILLIS", updateMillis)
            put("provider", "デバッグニュース")
            put("vender", "デバッグニュース")
            put("embedding", embedding.joinToString(","))
        }
        context.contentResolver.insert(News.URI_NEWS, values)
    }

    /**
     * The adapter and list use the application context, while the dialog is built from the
     * activity. Clicking an item does not close the dialog; only the positive button does, and its
     * null listener gives it no other effect.
     */
    fun showTestDialog(activity: Activity) {
        val context = activity.applicationContext
        val items = arrayOf("試験用ニュースセット", "ニュースクリア")
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_activated_1, items)

        val listView = ListView(context)
        listView.adapter = adapter

        val dialog = AlertDialog.Builder(activity)
            .setTitle("ニュースホットベクトル試験")
            .setView(listView)
            .setPositiveButton("キャンセル", null)
            .create()

        listView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> {
                    val now = System.currentTimeMillis()
                    NewsQueries.deleteNewsBefore(context, now)
                    // All six rows are dated back from five hours ago: the base at timeBase, the
                    // dissimilar three 10 seconds earlier and the close two 20 seconds earlier.
                    val timeBase = now - TimeUnit.HOURS.toMillis(5)
                    // The fixed seed 1L makes the base vector identical on every run, while the
                    // other five vectors change each time.
                    val baseVector = VectorFactory.generateRandomVector(1L)

                    insertNews(context, "111", "[111]基準ニュース", timeBase, baseVector)
                    insertNews(context, "222", "[222]近くないニュース1", timeBase - 10_000, VectorFactory.generateDissimilarVector(baseVector))
                    insertNews(context, "333", "[333]近くないニュース2", timeBase - 10_000, VectorFactory.generateDissimilarVector(baseVector))
                    insertNews(context, "444", "[444]近くないニュース3", timeBase - 10_000, VectorFactory.generateDissimilarVector(baseVector))
                    insertNews(context, "555", "[555]近いニュース1", timeBase - 20_000, VectorFactory.perturbVector(baseVector))
                    insertNews(context, "666", "[666]近いニュース2", timeBase - 20_000, VectorFactory.perturbVector(baseVector))
                }
                1 -> {
                    val now = System.currentTimeMillis()
                    NewsQueries.deleteNewsBefore(context, now)
                    HotVectorDao.deleteHotVectorsBefore(context, now)
                }
                else -> return@setOnItemClickListener
            }
            Toast.makeText(context, "設定しました", Toast.LENGTH_SHORT).show()
        }

        dialog.show()
    }

    companion object VectorFactory {
        /**
         * Each component is drawn uniformly from [-0.5, 0.5), and then every component is divided
         * by the Euclidean norm to give unit length.
         */
        private fun generateRandomVector(seed: Long): List<Float> {
            val vector = FloatArray(200)
            val random = Random(seed)
            var norm = 0f
            for (i in vector.indices) {
                vector[i] = random.nextFloat() - 0.5f
                norm += vector[i] * vector[i]
            }
            for (i in vector.indices) {
                vector[i] = (vector[i] / Math.sqrt(norm.toDouble())).toFloat()
            }
            return vector.toList()
        }

        /**
         * Seeded afresh on every call, so each call returns a different vector. Random 200-value
         * unit vectors rarely reach a dot product of 0.75, so the
         * loop usually exits on its first try.
         */
        private fun generateDissimilarVector(base: List<Float>): List<Float> {
            while (true) {
                val vector = generateRandomVector(Random().nextLong())
                if (dotProduct(base, vector) < 0.75f) {
                    return vector
                }
            }
        }

        /**
         * Each component of base is shifted by noise in [-0.05, 0.05), and the result is rescaled
         * to unit length. base must hold at least 200 values.
         */
        private fun perturbVector(base: List<Float>): List<Float> {
            val vector = FloatArray(200)
            val random = Random()
            var norm = 0f
            for (i in vector.indices) {
                vector[i] = base[i] + (random.nextFloat() - 0.5f) / 10f
                norm += vector[i] * vector[i]
            }
            for (i in vector.indices) {
                vector[i] = (vector[i] / Math.sqrt(norm.toDouble())).toFloat()
            }
            return vector.toList()
        }

        /**
         * Always sums exactly 200 products, so both lists need at least 200 entries. For unit
         * vectors the result lies in [-1, 1] and is 1 for identical vectors.
         */
        private fun dotProduct(a: List<Float>, b: List<Float>): Float {
            var sum = 0f
            for (i in 0 until 200) {
                sum += a[i] * b[i]
            }
            return sum
        }
    }
}
