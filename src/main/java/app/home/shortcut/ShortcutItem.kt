package app.home.shortcut

import android.content.Intent
import android.graphics.Bitmap

/**
 * Shortcut information holder.
 */
class ShortcutItem(val id: Int, val text1: String, val text2: String, val caption: String?,
                   val image: Bitmap?, val iconRes: Int, val actionLabel: String?, val intent: Intent?)
