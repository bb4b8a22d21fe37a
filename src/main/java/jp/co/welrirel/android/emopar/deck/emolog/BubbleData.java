/*
 * Holds the display state of one timeline bubble: title, styled message, start time in minutes,
 * icon, style and layout type. Subclasses fill these in through the protected setters when update
 * is called, and views read them back through the public getters. BubbleStyle ties each style to a
 * height, a line width, an icon resource and a text colour resource. getColor resolves the text
 * colour from the current style unless an override is set. Static helpers load a rotated media
 * thumbnail and turn a seconds-of-day count into a time string rounded to five minutes.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;

import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;

public abstract class BubbleData {
    private String title;
    private SpannableStringBuilder  message;
    private int     startTime;
    /**
     * Negative means no override, so getColor falls back to the style's colour resource.
     */
    private int     colorOverride = -1;
    private int     iconResId = -1;
    private int     endTime = -1;
    private float   lineSpacing;  //行間
    private int     level = 0;

    /**
     * Style used until a subclass calls setStyle.
     */
    private BubbleStyle style = BubbleStyle.STROKE_SMALL;
    /**
     * View type for the list; DropCountBubbleData sets 0 when it has nothing to show and 1 when it
     * has filled in a message.
     */
    private int layoutType = 0;

    {
        lineSpacing = 1.3f;
    }
    public enum BubbleStyle {
        STROKE_LARGE( 240, 19, 2131231436, R.color.body_text_blue),
        STROKE_MEDIUM(210, 20, 2131231437, R.color.body_text_blue),
        STROKE_SMALL( 180, 21, 2131231438, R.color.body_text_blue),
        FILL_LARGE( 240, 19, 2131231430, R.color.body_text_white),
        FILL_MEDIUM(210, 20, 2131231431, R.color.body_text_white),
        FILL_SMALL( 180, 21, 2131231432, R.color.body_text_white),
        GRAY_LARGE( 240, 19, 2131231433, R.color.body_text_white),
        GRAY_MEDIUM(210, 20, 2131231434, R.color.body_text_white),
        GRAY_SMALL( 180, 21, 2131231435, R.color.body_text_white),
        ;
        private int heightPx ; //Largeサイズで240pxを基準とする
        private int lineWidth;
        private int iconRes;
        private final int colorRes;

        BubbleStyle(int heightPx, int lineWidth, int iconRes, int colorRes) {
            this.heightPx = heightPx;
            this.lineWidth = lineWidth;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }

        public int getIconRes() {
            return iconRes;
        }
        public int getColorRes() {
            return colorRes;
        }
    }

    public BubbleData() {
        super();
    }

    /**
     * Returns null for a negative id. Otherwise it reads the MINI_KIND thumbnail of that media
     * image at half resolution (inSampleSize 2) in RGB_565, and for a positive degrees value
     * replaces it with a rotated copy. The result is null when no thumbnail comes back.
     */
    public static Bitmap loadThumbnail(Context context, int id, int degrees) {
        if(id < 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap thumbnail =
                MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MINI_KIND, options);
        if(thumbnail != null && degrees>0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap resized = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
                    thumbnail.getHeight(), matrix, true);
            // The unrotated source is recycled once the copy exists, so only the rotated bitmap is
            // returned.
            thumbnail.recycle();
            thumbnail = resized;
        }
        return thumbnail;
    }

    /**
     * Example: 30120 seconds gives 8 h and 22 min, which rounds down to 8:20, so the result is
     * "8:20ごろ".
     */
    protected static String formatDuration(int secs) {
        int[] hour_min = roundToFiveMinutes(secs);
        return String.format(Locale.getDefault(), "%d:%02dごろ", hour_min[0], hour_min[1]);
    }

    /**
     * Leftover seconds are dropped, and the minute is rounded to the nearest multiple of five,
     * with a remainder of 3 or more rounding up. Calendar arithmetic carries into the hour: 8:58
     * has remainder 3, so 2 minutes are added and the result is {9, 0}. Because Calendar is
     * lenient, hour values of 24 or more roll over into the next day.
     */
    protected static int[] roundToFiveMinutes(int secs) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, (secs / 3600));
        int min = ((secs % 3600) / 60);
        time.set(Calendar.MINUTE,  min);
        int exceed = min % 5;
        if(exceed < 3) {
            time.add(Calendar.MINUTE, -exceed);
        } else {
            time.add(Calendar.MINUTE, 5 - exceed);
        }
        int hour = time.get(Calendar.HOUR_OF_DAY);
        min = time.get(Calendar.MINUTE);
        return new int[]{hour, min};
    }

    /**
     * Implementations refill the bubble through the protected setters. DropCountBubbleData treats
     * the int as a day offset and only fills itself in for 0.
     */
    public abstract void update(Context context, int level, long timeSec);

    public int getLevel() {
        return this.level;
    }

    public String getTitle() {
        return this.title;
    }

    public SpannableStringBuilder getMessage() {
        return this.message;
    }
    public int getStartTime() {
        return startTime;
    }
    public int getIconResId() {
        return this.iconResId;
    }
    public int getEndTime() {
        return this.endTime;
    }
    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public BubbleStyle getStyle() {
        return this.style;
    }

    protected void setLevel(int level) {
        this.level = level;
    }
    protected void setMessage(SpannableStringBuilder text) {
        this.message = text;
    }
    /**
     * Stored as minutes since midnight. For example, 24:00 becomes 1440, which places a bubble
     * after 23:59.
     */
    protected void setStartTime(int hour, int minute) {
        this.startTime = hour * 60 + minute;
    }
    protected void setIconResId(int res) {
        this.iconResId = res;
    }

    protected void setStyle(BubbleStyle style) {
        this.style = style;
    }

    protected void setLayoutType(int type) {
        this.layoutType = type;
    }

    /**
     * デフォルトではnullを返す
     */
    public Intent getIntent(Context context) {
        return null;
    }

    /**
     * layoutを分けるためのviewType
     */
    public int getLayoutType() {
        return layoutType;
    }

    /**
     * Precedence is a non-negative override first, then the style's colour resource, then white
     * when no style is set.
     */
    public int getColor(Context context) {
        if(this.colorOverride >= 0) {
            return colorOverride;
        }
        BubbleStyle style = getStyle();
        if(style!=null) {
            return context.getResources().getColor(style.getColorRes());
        }
        return Color.WHITE;
    }
}
