package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 設定項目を表示するListView。
 * onMeasure()で高さをAT_MOSTの最大値として計測し、リスト全体を展開して表示する。
 */
public class PreferenceListView extends ListView {
    /**
     *  ListViewクラスのコンストラクタ。
     * @param context コンテキスト
     * @param attrs パラメータ
     */
    public PreferenceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *  onMeasureのオーバーライド。
     * @param widthSpec 横幅
     * @param heightSpec 縦幅
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // AT_MOST with a very large bound makes ListView measure every row and take their total
        // height. It shows all items instead of scrolling, so cost grows with the item count.
        int newHightSpec = MeasureSpec.makeMeasureSpec(0x1fffffff, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, newHightSpec);
    }
}
