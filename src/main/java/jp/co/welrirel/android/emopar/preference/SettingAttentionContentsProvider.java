/*
 * Shows the explanation text about the contents provider. On the NFP edition it uses a large
 * layout with a scroll indicator and key controls; other editions get the standard layout and no
 * extra key handling.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.device.AppThemeKt;
import indicator.ScrollIndicatorHelper;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class SettingAttentionContentsProvider extends AppCompatActivity {

    private ScrollView scrollView;

    /**
     * Set in onCreate from the NFP edition check. It then selects the layout, the message
     * resource, the indicator setup and the key handling.
     */
    private boolean largeLayout;

    /**
     * 表示する説明文のリソースIDを返します.
     */
    private int getMessageResId() {
        if (largeLayout) {
            return R.string.contents_provider_explanationN;
        } else {
            return R.string.contents_provider_explanation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        largeLayout = EditionUtility.isNfpEdition(this);
        if (largeLayout) {
            setContentView(R.layout.contents_provider_easy);
        } else {
            setContentView(R.layout.contents_provider_easy_se);
        }

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

        TextView message = (TextView) findViewById(R.id.dialog_message);
        message.setText(getMessageResId());

        // The large layout sets the indicator title and the ▲ and ▼ symbols. It then replaces the
        // message with the summary text, a blank line and the explanation.
        if (largeLayout) {
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper
                    .create(getWindow());
            scrollIndicatorHelper.setText(0,
                    R.string.contents_provider_indicator_title);
            scrollIndicatorHelper.setSymbol(3, "▲");
            scrollIndicatorHelper.setVisible(3, true);
            scrollIndicatorHelper.setSymbol(4, "▼");
            scrollIndicatorHelper.setVisible(4, true);
            scrollIndicatorHelper.apply();

            StringBuilder strings = new StringBuilder();
            strings.append(getString(R.string.summary_text_contents)).append("\n\n")
                    .append(getString(getMessageResId()));
            message.setText(strings);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // スクロール対応
        if (largeLayout) {
            // In the large layout, F3 and F4 scroll the text up and down and consume the key.
            // Other keys, and every key in the standard layout, go to the default handling.
            if (keyCode == KeyEvent.KEYCODE_F3) {
                scrollView.arrowScroll(View.FOCUS_UP);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_F4) {
                scrollView.arrowScroll(View.FOCUS_DOWN);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 決定キーで終了
        if (largeLayout) {
            // The centre key finishes the activity when released in the large layout, but the
            // event is still passed to super.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
