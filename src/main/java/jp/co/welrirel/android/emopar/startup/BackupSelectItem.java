/*
 * A list row that inflates the restore-selection item layout into itself and exposes its radio
 * button as its checked state through Checkable, so a choice-mode list can check rows. bind copies
 * the title and summary from a RestoreSelectActivity.RestoreItem and enables or disables all of
 * the row's views together.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.welrirel.android.emopar.R;

public final class BackupSelectItem extends LinearLayout implements Checkable {
    private final RadioButton radioButton;
    private final TextView titleView;
    private final TextView subtitleView;
    /**
     * Public so code outside the row can reach the contents container directly.
     */
    public final LinearLayout container;

    public BackupSelectItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackupSelectItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById lookups below find them.
        inflater.inflate(R.layout.activity_restore_select_item, this, true);

        // layouts
        container = (LinearLayout) findViewById(R.id.contents_container);

        // widgets
        radioButton = (RadioButton) findViewById(R.id.radio);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.summary);
    }

    public void bind(RestoreSelectActivity.RestoreItem item) {
        titleView.setText(item.getTitle());
        subtitleView.setText(item.getSummary());

        // A disabled item is also unchecked, so it cannot stay selected; the enabled branch leaves
        // the check state as it was.
        if (!item.isEnabled()) {
            container.setEnabled(false);
            radioButton.setEnabled(false);
            radioButton.setChecked(false);
            titleView.setEnabled(false);
            subtitleView.setEnabled(false);
        } else {
            container.setEnabled(true);
            radioButton.setEnabled(true);
            titleView.setEnabled(true);
            subtitleView.setEnabled(true);
        }
    }

    @Override
    public boolean isChecked() {
        // Checked state lives only in the radio button; without it the row reports unchecked and
        // ignores setChecked and toggle.
        return radioButton != null && radioButton.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        if (radioButton != null) {
            radioButton.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (radioButton != null) {
            radioButton.toggle();
        }
    }
}
