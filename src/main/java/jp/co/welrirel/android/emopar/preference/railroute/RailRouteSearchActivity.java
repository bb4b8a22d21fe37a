/*
 * Collects a start and an end station name, keeps the search button enabled only while both are
 * non-empty, and starts a SearchTask behind a progress dialog when the button is pressed. Names
 * and an optional route id to change arrive as intent extras. A text watcher on each field copies
 * its text into startStation or endStation, and the task later reads these along with changeId and
 * handler.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import app.device.AppThemeKt;
import app.util.DebugLog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.android.emopar.R;

public class RailRouteSearchActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * One instance watches each field, and the view it was built with decides which of the two
	 * strings an edit updates.
	 */
	private class SearchTextWatcher implements TextWatcher {
		private View view;

		private SearchTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String s2 = s.toString();
			// The watched field's id picks the target, not real input focus, so programmatic
			// setText and clear() also update the right string.
			switch (this.view.getId()) {
				case R.id.searHistoryStartStain: {
					startInputFocused = true;
					break;
				}
				case R.id.searHistoryEndStain: {
					startInputFocused = false;
					break;
				}
			}
			if (startInputFocused) {
				startStation = s2;
			} else {
				endStation = s2;
			}

			// Both strings are re-checked on each edit, so clearing the end field after both were
			// filled disables the button at once.
			if (!TextUtils.isEmpty(startStation) && !TextUtils.isEmpty(endStation)) {
				searchButton.setEnabled(true);
			} else {
				searchButton.setEnabled(false);
			}
			if (TextUtils.isEmpty(startStation)) {
				startClearButton.setVisibility(View.INVISIBLE);
				startClearButton.setClickable(false);
			} else {
				startClearButton.setVisibility(View.VISIBLE);
				startClearButton.setClickable(true);
			}
			if (TextUtils.isEmpty(endStation)) {
				endClearButton.setVisibility(View.INVISIBLE);
				endClearButton.setClickable(false);
			} else {
				endClearButton.setVisibility(View.VISIBLE);
				endClearButton.setClickable(true);
			}
		}
	}

	/**
	 * Created in onCreate on the main thread, so SearchTask posts its error toasts through it back
	 * onto that thread.
	 */
	Handler handler;
	private EditText startStationEdit, endStationEdit;
	private ImageView startClearButton, endClearButton;
	private Button searchButton;

	private boolean startInputFocused = false;
	String startStation, endStation;
	/**
	 * Id of an existing route being changed, or -1 for a new route; SearchTask forwards it only
	 * when it is not -1.
	 */
	long changeId = -1L;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.searHistoryEndStain: {
				startInputFocused = false;
				break;
			}
			case R.id.searHistoryStartStain: {
				startInputFocused = true;
				break;
			}
			case R.id.searHistoryStartClearButton: {
				// Clearing the editable fires the watcher, which sets startStation to empty and
				// disables the search button.
				startStationEdit.getEditableText().clear();
				startClearButton.setVisibility(View.INVISIBLE);
				startClearButton.setClickable(false);
				break;
			}
			case R.id.searHistorySearchButton: {
				// Guards against a press arriving while either name is empty.
				if (TextUtils.isEmpty(startStation) || TextUtils.isEmpty(endStation)) {
					return;
				}
				DebugLog.debugLog("RailRouteSearchActivity", startStation + ":" + endStation);
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.settings_route_search));
				progressDialog.show();

				// The dialog is handed to the task, which dismisses it once the searches end.
				new SearchTask(this, progressDialog).start();
				break;
			}
			case R.id.searHistoryEndClearButton: {
				endStationEdit.getEditableText().clear();
				endClearButton.setVisibility(View.INVISIBLE);
				endClearButton.setClickable(false);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_search);

		AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

		handler = new Handler();

		startStationEdit = (EditText)findViewById(R.id.searHistoryStartStain);
		startStationEdit.addTextChangedListener(new SearchTextWatcher(startStationEdit));
		startStationEdit.setOnClickListener(this);
		startClearButton = (ImageView)findViewById(R.id.searHistoryStartClearButton);
		startClearButton.setOnClickListener(this);

		endStationEdit = (EditText)findViewById(R.id.searHistoryEndStain);
		endStationEdit.addTextChangedListener(new SearchTextWatcher(endStationEdit));
		endStationEdit.setOnClickListener(this);
		endClearButton = (ImageView)findViewById(R.id.searHistoryEndClearButton);
		endClearButton.setOnClickListener(this);
		searchButton = (Button)findViewById(R.id.searHistorySearchButton);
		searchButton.setOnClickListener(this);

		Intent in = getIntent();
		startStation = in.getStringExtra("STARTSTATION");
		endStation = in.getStringExtra("ENDSTATION");
		// A missing CHANGEID yields -1, the value that means a new route.
		changeId = in.getLongExtra("CHANGEID", -1);

		// Null names become empty strings so the isEmpty calls below cannot throw.
		if (TextUtils.isEmpty(startStation)) {
			startStation = "";
			startClearButton.setVisibility(View.INVISIBLE);
			startClearButton.setClickable(false);
		}
		if (TextUtils.isEmpty(endStation)) {
			endStation = "";
			endClearButton.setVisibility(View.INVISIBLE);
			endClearButton.setClickable(false);
		}
		// The watchers are already attached, so these calls run onTextChanged and set the clear
		// buttons to match the given text.
		startStationEdit.setText(startStation);
		endStationEdit.setText(endStation);

		// The search button is disabled here unless both names came non-empty in the intent.
		if (startStation.isEmpty() || endStation.isEmpty()) {
			searchButton.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button just closes this screen.
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
