/*
 * Feeds a RecyclerView with two groups of characters, each under its own header row: the normal
 * list comes first, then the beginner list. Each position is mapped onto a header or a list index
 * by the same arithmetic in getItemViewType, onBindViewHolder and getSelectedCharacter, so those
 * three must change together. There is a single selection, held in selectedPosition. Binding
 * resolves a pending initialCharacter into it, and tapping a row sets it and rebinds every row.
 * The listeners and the enabled flag are set from outside and are read only when rows are bound or
 * tapped.
 */
package jp.co.welrirel.android.emopar.preference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.character.ScenarioConfig
import java.util.ArrayList
import jp.co.welrirel.android.emopar.R

/**
 * Adapter for the character selection list, with a header before each character group
 */
class CharacterSelectionAdapter(
    private val context: Context,
    private var beginnerCharaList: List<ScenarioConfig?>,
    private var normalCharaList: List<ScenarioConfig?>,
    private var initialCharacter: ScenarioConfig?,
    private val hideActions: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the adapter position of the checked row, header offsets included, or -1 while nothing
     * has been chosen or matched yet.
     */
    private var selectedPosition = -1
    private var clickListener: OnCharacterClickListener? = null
    /**
     * Must be set through setSettingListener before a settings icon is tapped while hideActions is
     * false, since reading an unset lateinit property throws.
     */
    private lateinit var settingListener: OnCharacterSettingListener
    private var enabled = true

    companion object CharacterAdapterCompanion {
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_CHARACTER = 2
    }

    /**
     * Example: with 3 normal and 2 beginner characters the list has 7 rows, with the headers at
     * positions 0 and 4.
     */
    override fun getItemCount(): Int {
        return normalCharaList.size + beginnerCharaList.size + 2 // +2 for two headers
    }

    override fun getItemViewType(position: Int): Int {
        // The second header sits right after the last normal row, at normalCharaList.size + 1, so
        // with 3 normal characters it is at position 4.
        return if (position == 0 || position == normalCharaList.size + 1) VIEW_TYPE_HEADER else VIEW_TYPE_CHARACTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.settings_character_selection_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.setting_character_selection_item, parent, false)
            CharacterItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_CHARACTER) {
            // Get character for this position
            val sc = if (position <= normalCharaList.size) {
                // Normal rows start at 1, so position 1 maps to index 0. The beginner branch
                // subtracts both headers and the normal rows, so with 3 normal characters position
                // 5 maps to beginner index 0. A null entry in either list throws here.
                normalCharaList[position - 1]!!
            } else {
                beginnerCharaList[position - (normalCharaList.size + 2)]!!
            }

            // The view type check above ensures this holder was created as a
            // CharacterItemViewHolder.
            val categoryHolder = holder as CharacterItemViewHolder

            // Bind character data
            categoryHolder.selectionItem.bindCharacter(sc)

            // Set selection state
            if (initialCharacter != null) {
                // The first bound row whose name matches takes the selection, and clearing
                // initialCharacter keeps the match from happening again. A matching row that is
                // never bound leaves selectedPosition at -1.
                if (initialCharacter!!.name == sc.name) {
                    categoryHolder.selectionItem.setChecked(true)
                    initialCharacter = null
                    selectedPosition = position
                } else {
                    categoryHolder.selectionItem.setChecked(position == selectedPosition)
                }
            } else {
                categoryHolder.selectionItem.setChecked(position == selectedPosition)
            }

            // Set click listener
            categoryHolder.area.setOnClickListener { v ->
                selectedPosition = position
                // Rebinding every row is what unchecks the previously selected one, because each
                // row's checked state is recomputed from selectedPosition. The position captured
                // here is the one from this bind.
                notifyDataSetChanged()
                if (clickListener != null) {
                    clickListener!!.onCharacterClick(sc)
                }
            }

            // Set settings click listener
            if (hideActions) {
                // With actions hidden, no settings click handler is attached to the icon either.
                categoryHolder.divider.visibility = View.GONE
                categoryHolder.icon.visibility = View.GONE
            } else {
                categoryHolder.icon.setOnClickListener { v ->
                    settingListener.onCharacterSetting(sc)
                }
            }

            // Apply disabled state
            categoryHolder.area.isEnabled = enabled
            categoryHolder.selectionItem.radioButton.isEnabled = enabled
            categoryHolder.selectionItem.nameText.isEnabled = enabled
            categoryHolder.selectionItem.descriptionText.isEnabled = enabled
            // The thumbnail gets no isEnabled change, so half opacity is what marks it as
            // disabled.
            categoryHolder.selectionItem.thumbnail.alpha = if (enabled) 1.0f else 0.5f

        } else {
            // Bind header data
            if (position == 0) {
                // Position 0 is the header over the normal list, and every other header position
                // is the one over the beginner list.
                val headerHolder = holder as HeaderViewHolder
                headerHolder.titleView.text = context.resources.getString(R.string.voice_setting_character_regular)
                headerHolder.subtitleView.text = context.resources.getString(R.string.voice_setting_character_regular_summary)
            } else {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.titleView.text = context.resources.getString(R.string.voice_setting_character_beginner)
                headerHolder.subtitleView.text = context.resources.getString(R.string.voice_setting_character_beginner_summary)
            }
        }
    }

    /**
     * Uses the same position-to-index mapping as onBindViewHolder.
     */
    fun getSelectedCharacter(): ScenarioConfig {
        return if (selectedPosition == -1) {
            // With nothing selected, the initial character is kept if it was never bound; otherwise
            // the first normal character is the default. This throws if the normal list is empty.
            initialCharacter ?: normalCharaList[0]!!
        } else if (selectedPosition <= normalCharaList.size) {
            normalCharaList[selectedPosition - 1]!!
        } else {
            beginnerCharaList[selectedPosition - (normalCharaList.size + 2)]!!
        }
    }

    fun setEnabled(enabled: Boolean) {
        // Only stores the flag; rows show the new state once they are bound again, for example
        // after notifyDataSetChanged.
        this.enabled = enabled
    }

    fun setClickListener(listener: OnCharacterClickListener?) {
        // A null listener is allowed, and taps then only move the selection.
        this.clickListener = listener
    }

    fun setSettingListener(listener: OnCharacterSettingListener) {
        this.settingListener = listener
    }

    /**
     * Only swaps the lists. The caller has to notify the adapter for the rows to rebind, and
     * selectedPosition keeps its old value, which is then read against the new lists.
     */
    fun updateCharacters(bcharaList: List<ScenarioConfig?>, ncharaList: List<ScenarioConfig?>) {
        this.beginnerCharaList = bcharaList
        this.normalCharaList = ncharaList
    }

    interface OnCharacterClickListener {
        fun onCharacterClick(character: ScenarioConfig?)
    }

    interface OnCharacterSettingListener {
        fun onCharacterSetting(character: ScenarioConfig)
    }

    class CharacterItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The root of the item layout must be a SettingCharacterSelectionItem, or this cast throws
         * when the holder is created.
         */
        val selectionItem: SettingCharacterSelectionItem = view as SettingCharacterSelectionItem
        val area: LinearLayout = selectionItem.container
        val divider: View = selectionItem.separator
        val icon: ImageView = selectionItem.infoIcon
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.character_selection_header_title)
        val subtitleView: TextView = view.findViewById(R.id.character_selection_subheader_title)
    }
}
