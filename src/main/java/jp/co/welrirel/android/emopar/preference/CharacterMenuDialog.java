/*
 * Shows a three-row action menu for one character inside a Material alert dialog and passes the
 * tapped row back to the host activity. newInstance packs the config's name, label and primary
 * flag into the fragment arguments. onCreateDialog reads them back to build the rows and decide
 * which ones are enabled. Clicks reach the host only if it implements CharacterMenuListener,
 * because onAttach keeps the context only in that case; otherwise a tap just dismisses the dialog.
 */
package jp.co.welrirel.android.emopar.preference;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.character.ScenarioConfig;

import app.device.MaterialDialogs;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

/**
 * キャラクタ設定メニューを表示するダイアログ.
 */
public class CharacterMenuDialog extends DialogFragment {
	/**
	 * Adapter whose rows can be disabled one by one: ListView consults isEnabled to ignore taps on
	 * disabled rows, and getView gives them the disabled color.
	 */
	private static class ActionAdapter extends ArrayAdapter<ActionAdapter.ActionItem> {
		public static class ActionItem {
			private final String label;
			private final boolean enabled;

			public ActionItem(String label, boolean enabled) {
				this.label = label;
				this.enabled = enabled;
			}

			@NonNull
			@Override
			public String toString() {
				// ArrayAdapter's default binding shows toString, so the label is the text drawn in
				// the row.
				return label;
			}
		}

		public ActionAdapter(@NonNull Context context, int resource, @NonNull List<ActionItem> objects) {
			super(context, resource, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled for each row instead of treating every
			// row as clickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).enabled;
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			convertView = super.getView(position, convertView, parent);
			// Requires the row layout to contain a TextView with id text1.
			TextView textView = (TextView) convertView.findViewById(R.id.text1);
			// Row 0 always gets the enabled color, and rows 1 and 2 follow their flag; for a
			// preset character, row 1 is drawn in the disabled color.
			switch (position) {
				case 0:
					textView.setTextColor(getContext()
							.getColor(R.color.character_fig_menu_item_enabled));
					break;
				case 2:
				case 1:
					textView.setTextColor(getContext().getColor(isEnabled(position) ?
							R.color.character_fig_menu_item_enabled :
							R.color.character_fig_menu_item_disabled));
				default:
			}
			return convertView;
		}
	}

	private CharacterMenuListener listener = null;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof CharacterMenuListener) {
			listener = (CharacterMenuListener) context;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.character_fig_menu, null);
		ListView listView = (ListView) view.findViewById(R.id.character_fig_menu_list);
		// Row order must match the position switches in getView and onActionSelected: 0 turn on, 1
		// delete, 2 settings.
		ActionAdapter.ActionItem[] actionItems = new ActionAdapter.ActionItem[3];
		Bundle bundle = getArguments();
		final String characterId = bundle.getString("CHARACTER_ID");
		final boolean presetCharacter = bundle.getBoolean("CHARACTER_IS_PRESET");
		// Settings is enabled only when the label stored by newInstance is non-null and non-empty.
		final boolean characterActivityExists =
				!TextUtils.isEmpty(bundle.getString("CHARACTER_ACTIVITY"));
		actionItems[0] = new ActionAdapter.ActionItem(getString(R.string.character_fig_turn_on), true);
		// Preset (primary) characters cannot be deleted.
		actionItems[1] = new ActionAdapter.ActionItem(getString(R.string.character_fig_delete), !presetCharacter);
		actionItems[2] = new ActionAdapter.ActionItem(getString(R.string.character_fig_settings), characterActivityExists);
		List<ActionAdapter.ActionItem> listViewActionItems = Arrays.asList(actionItems);
		ActionAdapter adapter =
				new ActionAdapter(getActivity(), R.layout.character_fig_menu_row, listViewActionItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view13, position, id) ->
				onActionSelected(characterId, parent, view13, position, id));
		MaterialAlertDialogBuilder alertDialogBuilder =
				MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(), R.string.common_menu);
		alertDialogBuilder.setView(view);
		return alertDialogBuilder.create();
	}

	private void onActionSelected(String characterId, AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0:
				if (listener != null) listener.onFirstAction(characterId);
				break;
			case 1:
				if (listener != null) listener.onSecondAction(characterId);
				break;
			case 2:
				if (listener != null) listener.onThirdAction(characterId);
				break;
			default:
		}
		// Dismisses after every tap, including when no listener is attached.
		dismiss();
	}

	/**
	 * The values go into arguments rather than fields so they survive fragment recreation.
	 */
	public static CharacterMenuDialog newInstance(ScenarioConfig config) {
		CharacterMenuDialog dialog = new CharacterMenuDialog();
		Bundle bundle = new Bundle();
		bundle.putString("CHARACTER_ID", config.getName());
		bundle.putString("CHARACTER_ACTIVITY", config.getLabel());
		bundle.putBoolean("CHARACTER_IS_PRESET", config.isPrimary());
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Each method receives the character id for its row: first for row 0, second for row 1, third
	 * for row 2.
	 */
	public interface CharacterMenuListener {
		void onFirstAction(String name);

		void onSecondAction(String name);

		void onThirdAction(String name);
	}
}
