/*
 * Shows each event log file as one swipeable page, with the selected file's name as the activity
 * title. Files come from EventLogger and are sorted, and the pager is moved to the last one. With
 * no files, an error dialog appears instead, and closing it finishes the activity. Each page is a
 * list filled by a DebugCommandReader on its own thread; the reader is given the page's handler,
 * which appends lines and scrolls on the UI thread.
 */
package jp.co.welrirel.android.emopar.debug;

import app.debug.TextColorizer;
import app.debug.DebugCommandReader;

import app.util.DebugLog;
import app.util.EventLogger;

import app.device2.LorroDorManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

/**
 * ログファイルを見やすい形で表示するアクティビティ。
 */
public class NvLogViewerActivity extends Activity {

    /**
     * Raw list whose elements the code casts to File; its size and order define the pages.
     */
    private List logFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        // ファイルリストの作成
        logFiles = EventLogger.listLogFiles(this);

        // Sorted by File's natural path ordering, so page positions follow the file paths.
        Collections.sort(logFiles);

        // 一覧をログに吐いておく
        DebugLog.debugLog("NvLogViewer", "log file " + logFiles.toString());

        // Returning here leaves the pager without an adapter.
        if (logFiles.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("行動ログが見つかりません\nログが有効になっているかご確認下さい")
                    .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
            return;
        }
        // ページング用adapterを作成してViewPagerに設定
        PageAdapter adapter = new PageAdapter(this);
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // The title follows the selected position. After this, the pager is placed on position
        // size - 1, the last file.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // ページ番号からファイル名を指定してTitleへ表示
                setTitle(((File) logFiles.get(position)).getName());
            }
        });
        // 表示位置の設定
        viewPager.setCurrentItem(logFiles.size() - 1);
    }

    // ViewPager用のPageAdapter
    private class PageAdapter extends PagerAdapter {
        private final Context context;

        public PageAdapter(Context context) {
            this.context = context;
        }

        /**
         * 個々のページに表示するリストビューを作るためのメソッド
         * @param path ログファイルを指定します
         * @return リストビュー
         */
        private ListView createLogView(final String path) {
            // Each call builds a fresh list and starts a new reader thread, so a page the pager
            // recreates reads its file again from the start.
            final List<String> lines = new ArrayList<>();
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1, lines) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are restyled on every bind, recycled views included: 12sp text, a
                    // 48-pixel height, wrapping allowed, then colorized.
                    View view = super.getView(position, convertView, parent);
                    if (view instanceof TextView) {
                        TextView tv = (TextView) view;
                        tv.setTextSize(12f);
                        tv.setHeight(48);
                        tv.setMinimumHeight(48);
                        tv.setSingleLine(false);
                        TextColorizer.colorize(tv);
                    }
                    return view;
                }
            };
            final ListView lv = new ListView(context);
            lv.setAdapter(adapter);
            // 区切り線なし
            lv.setDivider(null);
            // Built here on the UI thread, since instantiateItem calls this method, so messages
            // from the reader thread are handled there. Only what == 1 carries a line in obj;
            // other codes are ignored.
            final Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        lines.add((String) msg.obj);
                        // UIスレッドであること
                        adapter.notifyDataSetChanged();
                        // 最終行へ移動
                        if (adapter.getCount() > 0) {
                            lv.setSelection(adapter.getCount() - 1);
                        }
                    }
                }
            };
            // リーダーを作ってバックグラウンドスレッドでロード
            final DebugCommandReader reader = new DebugCommandReader(
                    context, LorroDorManager.getInstance(context), h);
            // Loading runs off the UI thread, and the list grows as messages arrive.
            new Thread() {
                @Override
                public void run() {
                    reader.processFile(path, false);
                }
            }.start();
            return lv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            DebugLog.debugLog("NvLogViewer", "destroyItem(" + position + ")");
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return logFiles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page position indexes straight into the sorted file list. The returned view is
            // also the key that isViewFromObject compares.
            String path = ((File) logFiles.get(position)).getAbsolutePath();
            DebugLog.debugLog("NvLogViewer", "instantiateItem(" + position + ") " + path);
            // 表示するものはViewなので
            View view = createLogView(path);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
