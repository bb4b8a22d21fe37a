/*
 * A preference row whose layout holds an icon and a clickable area beside its title and summary.
 * Click listeners and an enabled state are stored in fields and applied on each onBindViewHolder,
 * so they can be set before the row is shown.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import jp.co.welrirel.android.emopar.R;

public class GoogleDriveBackupPreference extends Preference {
    private ImageView iconView = null;
    private RelativeLayout layoutView = null;
    private TextView titleView = null;
    private TextView summaryView = null;
    /**
     * Separate from Preference's own enabled state; it only affects the area, title and summary
     * views.
     */
    private boolean enabled = false;
    private View.OnClickListener iconOnClickListener = null;
    private View.OnClickListener layoutOnClickListener = null;

    public GoogleDriveBackupPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GoogleDriveBackupPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GoogleDriveBackupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleDriveBackupPreference(Context context) {
        super(context);
    }

    /**
     * super is not called, so the stored summary never changes; before binding this does nothing,
     * and the next bind writes the fixed summary again.
     */
    @Override
    public void setSummary(final CharSequence summary) {
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /**
     * アイコン領域とタイトル・サマリーの有効状態を設定する
     */
    public void setActionsEnabled(final boolean enabled) {
        // Stored first, so the next bind applies it even when the views do not exist yet.
        this.enabled = enabled;
        if (layoutView != null && titleView != null && summaryView != null) {
            layoutView.setEnabled(this.enabled);
            titleView.setEnabled(this.enabled);
            summaryView.setEnabled(this.enabled);
        }
    }

    /**
     * iconのOnClickListenerを設定する
     */
    public void setOnIconClickListener(final View.OnClickListener onClickListener) {
        this.iconOnClickListener = onClickListener;
    }

    /**
     * TextのOnClickListenerを設定する
     */
    public void setOnLayoutClickListener(final View.OnClickListener onClickListener) {
        this.layoutOnClickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        // Views are looked up again on each bind, and the stored listeners are attached to them.
        iconView = (ImageView) holder.findViewById(R.id.drive_backup_icon);
        iconView.setOnClickListener(iconOnClickListener);
        layoutView = (RelativeLayout) holder.findViewById(R.id.drive_backup_icon_area);
        layoutView.setOnClickListener(layoutOnClickListener);
        titleView = (TextView)holder.findViewById(android.R.id.title);
        summaryView = (TextView)holder.findViewById(android.R.id.summary);
        // Title and summary are reset to fixed strings on every bind, replacing any earlier
        // setSummary.
        titleView.setText(R.string.eo_str_title_drivebackup);
        summaryView.setText(R.string.eo_str_summary_drivebackup);

        layoutView.setEnabled(enabled);
        titleView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
    }
}
