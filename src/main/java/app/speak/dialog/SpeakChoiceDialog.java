/*
 * Shows a preference as a single-choice dialog. Each row pairs a title with a second line of text,
 * taken from two parallel string arrays. The preference's current integer value picks the checked
 * row. Tapping a row stores that row's position, as a decimal string, in the preference and closes
 * the dialog. ChoiceAdapter draws the rows and sends each row tap through the list, so the
 * dialog's choice listener receives it.
 */
package app.speak.dialog;

import androidx.preference.PreferenceDialogFragmentCompat;

import app.device.MaterialDialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.widget.WidgetTextColorPreference;

public class SpeakChoiceDialog extends PreferenceDialogFragmentCompat {

    /**
     * Each item must be a Pair whose first and second are CharSequences, and the layout must
     * contain the title, message and radio button ids looked up in getView.
     */
    private static class ChoiceAdapter extends ArrayAdapter {
        private final int layoutResId;
        private int checkedPosition;
        private final LayoutInflater inflater;

        public ChoiceAdapter(final Context context, final int layoutResId, final List items,
                final int checkedPosition) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.checkedPosition = checkedPosition;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(layoutResId, parent, false);
            }

            TextView titleText = (TextView) convertView
                    .findViewById(R.id.item_list_title);
            titleText.setText((CharSequence) ((Pair) getItem(position)).first);

            // An empty or missing second line hides the message view, so the row shows only its
            // title. The else branch must make the view visible again because a recycled row may
            // arrive hidden.
            if (TextUtils.isEmpty((CharSequence) ((Pair) getItem(position)).second)) {
                convertView.findViewById(R.id.item_list_message)
                        .setVisibility(View.GONE);
            } else {
                TextView messageText = (TextView) convertView
                        .findViewById(R.id.item_list_message);
                messageText
                        .setText((CharSequence) ((Pair) getItem(position)).second);
                convertView.findViewById(R.id.item_list_message).setVisibility(View.VISIBLE);
            }

            // If checkedPosition lies outside the list, for example -1, no row is checked.
            if (position == checkedPosition) {
                RadioButton checkedRadio = (RadioButton) convertView
                        .findViewById(R.id.item_list_choice_button);
                checkedRadio.setChecked(true);
            } else {
                // a recycled row may still carry the check of another position
                ((RadioButton) convertView.findViewById(R.id.item_list_choice_button))
                        .setChecked(false);
            }

            // Giving the row its own click listener takes the tap away from the ListView, so the
            // tap is replayed through performItemClick. That reaches the dialog's single-choice
            // listener with the same position, which is why parent must be a ListView.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    ListView lv = (ListView) parent;
                    lv.performItemClick(v, position, v.getId());
                }
            });
            return convertView;
        }

    }

    /**
     * The key is stored under "key", the argument the androidx preference dialog base class reads
     * to find the preference returned by getPreference().
     */
    public static SpeakChoiceDialog newInstance(final String key) {
        SpeakChoiceDialog fragment = new SpeakChoiceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Nothing happens on close. The preference is written only when a row is picked, so the
     * negative button leaves it unchanged.
     */
    @Override
    public void onDialogClosed(final boolean positiveResult) {
    }
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String[] values = getContext().getResources().getStringArray(R.array.init_setting_values);
        String[] titles = getContext().getResources().getStringArray(R.array.init_setting_entries);

        List data = new ArrayList();
        // values is read at the titles' positions, so it must hold at least as many entries as
        // titles. Each value becomes a row's second line, not the stored result.
        for (int i = 0; i < titles.length; i++) {
            data.add(new Pair(titles[i], values[i]));
        }

        final WidgetTextColorPreference pref = (WidgetTextColorPreference) getPreference();
        int index = pref.getIntValue();
        ChoiceAdapter adapter = new ChoiceAdapter(getContext(),
                R.layout.multi_select_list_item, data, index);

        MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilder(requireActivity());
        // The stored result is the row position: picking the third row saves "2", whatever
        // values[2] holds.
        builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                pref.setValue(String.valueOf(which));
                dialog.dismiss();
            }
        });
        // A null listener makes the negative button just close the dialog.
        builder.setNegativeButton(2131887442, null);
        return builder.create();
    }

}
