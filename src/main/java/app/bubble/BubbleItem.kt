/*
 * Carries one bubble's display data as a Parcelable, so a day's list can travel inside a
 * fragment's argument Bundle. The secondary constructor builds it from a BubbleData. writeToParcel
 * writes it field by field, and the Parcel constructor rebuilds it through CREATOR.
 */
package app.bubble

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import jp.co.welrirel.android.emopar.deck.emolog.BubbleData

class BubbleItem(
        val title: String?,
        val text: SpannableStringBuilder?,
        val iconResId: Int,
        val bubbleResId: Int,
        private val bitmapCode: Int,
        private val bitmapIndex: Int,
        val textColor: Int,
        private val rotation: Float,
        val intent: Intent?,
        val sequence: Int,
        val priority: Int
) : Parcelable {

    /**
     * The icon is looked up in IconResourceMap by the style's icon resource; a missing entry
     * yields 0.
     */
    constructor(context: Context, data: BubbleData) : this(
            data.title,
            data.message,
            IconResourceMap.getIconMap()[data.style.iconRes] as Int? ?: 0,
            data.level,
            data.iconResId,
            data.endTime,
            data.getColor(context),
            data.lineSpacing,
            data.getIntent(context),
            data.layoutType,
            data.startTime
    )

    /**
     * Resolves the thumbnail on demand from the two stored bitmap fields, rather than carrying a
     * bitmap through the parcel.
     */
    fun loadBitmap(context: Context): Bitmap? =
            BubbleData.loadThumbnail(context, bitmapCode, bitmapIndex)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the Parcel constructor exactly; inserting or reordering one
     * write shifts every later read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        TextUtils.writeToParcel(text, out, flags)
        out.writeInt(iconResId)
        out.writeInt(bubbleResId)
        out.writeInt(bitmapCode)
        out.writeInt(bitmapIndex)
        out.writeInt(textColor)
        out.writeFloat(rotation)
        out.writeParcelable(intent, flags)
        out.writeInt(sequence)
        out.writeInt(priority)
    }

    /**
     * Reads in the same order as writeToParcel. Styled text comes back with its spans and is
     * rewrapped in a SpannableStringBuilder, while a null stays null because let is skipped.
     */
    constructor(src: Parcel) : this(
            src.readString(),
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(src)?.let { SpannableStringBuilder(it) },
            src.readInt(),
            src.readInt(),
            src.readInt(),
            src.readInt(),
            src.readInt(),
            src.readFloat(),
            src.readParcelable<Intent>(Intent::class.java.classLoader),
            src.readInt(),
            src.readInt()
    )

    companion object {
        // @JvmField exposes CREATOR as a static field, which Android's Parcelable machinery looks
        // up to rebuild items.
        @JvmField val CREATOR: Parcelable.Creator<BubbleItem> = object : Parcelable.Creator<BubbleItem> {
            override fun createFromParcel(source: Parcel): BubbleItem = BubbleItem(source)
            override fun newArray(size: Int): Array<BubbleItem?> = arrayOfNulls(size)
        }
    }
}
