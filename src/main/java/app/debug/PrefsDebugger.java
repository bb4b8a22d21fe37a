/*
 * Lets a debug user browse and edit the app's SharedPreferences through nested AlertDialogs.
 * show() lists the files in the shared_prefs directory next to the files directory, and picking
 * one reads its raw XML lines into a second list with an extra 追加する row. Picking a line pulls the
 * tag type and name attribute out with a regex and opens a three-field edit dialog. Saving writes
 * through the SharedPreferences API rather than the file, removes the old key when the type or key
 * changed, then closes the line list, so the file must be reopened to see the new content.
 */
package app.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SharedPreferencesをXMLで表示して修正できるように
 */
public class PrefsDebugger {

	/**
	 * Same stock row layout as a simple list, but with 18 sp text, 60 px rows and wrapping for
	 * long XML lines.
	 */
	private class LineAdapter extends ArrayAdapter {
		public LineAdapter(Context context, List menuStrings) {
			super(context, android.R.layout.simple_list_item_1, menuStrings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) super.getView(position, convertView, parent);
			tv.setTextSize(18);
			tv.setHeight(60);
			tv.setMinimumHeight(60);
			tv.setSingleLine(false);
			return tv;
		}
	}

	/**
	 * Returns an empty list when the directory does not exist; the File::isFile filter leaves out
	 * subdirectories.
	 */
	private List listPrefFiles(Context context) {
		List files = new ArrayList();
		File path = new File(getPrefsDir(context));
		if (path.isDirectory()) {
			File[] list = path.listFiles(File::isFile);
			for(File f : list){
				files.add(f.getName());
			}
		}
		return files;
	}

	/**
	 * Builds the path as a string relative to the files directory, e.g.
	 * <filesDir>/../shared_prefs, assuming the two directories are siblings.
	 */
	private String getPrefsDir(Context context) {
		File appdata = context.getFilesDir();
		return appdata + "/../" + "shared_prefs";
	}

	/** ファイル名をクリックすると、修正用のダイアログ (showPrefFile)
	 */
	private void onPrefFileClick(Context context, List files, AdapterView parent, View view, int position, long id) {
		showPrefFile(context, (String) files.get(position));
	}

	/** ファイルから行を取りだす
	 */
	private List readLines(String path) {
		// Reads the file as UTF-8. An IOException ends reading early, and the lines collected so
		// far are returned.
		List list = new ArrayList();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(new File(path)), "UTF-8"
					)
			);

			for (String line; (line = reader.readLine()) != null; ) {
				list.add(line);
			}
			reader.close();
			// Nulling the reader after a normal close tells the finally block not to close it a
			// second time.
			reader = null;
		} catch (IOException e) {
			// 読めなかった場合はそこまでの行を返す
		}
		finally {
			if( reader != null ){
				try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return list;
	}

	/** dlg への参照は、自分がokしたときに閉じるため
	 *
	 * @param type (int, long, float, string, boolean
	 */
	private void showEditDialog(Context context, AlertDialog dlg, String filename, String type, String name) {
		// filename here is the preferences name without extension, as getSharedPreferences
		// expects. The current value is read under the original type, so a new entry with an empty
		// type starts with an empty value.
		SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 20, 10, 20);

		AutoCompleteTextView atype = createInputField(context, type, "Type", InputType.TYPE_CLASS_TEXT);
		layout.addView(atype);
		AutoCompleteTextView aname = createInputField(context, name, "Key", InputType.TYPE_CLASS_TEXT);
		layout.addView(aname);
		String value = readValueAsString(sp, type, name);

		// int and long get a signed numeric keyboard and float also allows decimals, while string,
		// boolean and unknown types use plain text.
		int inputType = InputType.TYPE_CLASS_TEXT;
		if ("int".equals(type)) {
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		} else if ("long".equals(type)) {
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		} else if ("float".equals(type)) {
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		AutoCompleteTextView avalue = createInputField(context, value, "Value", inputType);
		layout.addView(avalue);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(name);
		builder.setView(layout);
		// The lambda captures the original type and name so saveEntry can compare them with the
		// edited fields.
		builder.setPositiveButton("変更", (dialog, which) -> saveEntry(atype, aname, sp, type, name, avalue, dlg, dialog, which));

		builder.setNegativeButton("キャンセル", null);
		AlertDialog dlg2= builder.create();
		dlg2.show();
	}

	/**
	 * _type and _name are the values the dialog opened with, and type and name are the edited
	 * ones. When either differs the old key is removed, so changing int to long on a key rewrites
	 * it as a long. An unknown type or an unparsable number puts nothing, leaving the key deleted
	 * if it was renamed. apply() writes asynchronously.
	 */
	private void saveEntry(AutoCompleteTextView atype, AutoCompleteTextView aname, SharedPreferences sp, String _type, String _name, AutoCompleteTextView avalue, AlertDialog dlg, DialogInterface dialog, int which) {

		String type = atype.getText().toString();
		String name = aname.getText().toString();
		SharedPreferences.Editor spe = sp.edit();
		if( !_type.equals(type) || !_name.equals(name)){
			spe.remove(_name);
		}
		putTypedValue(spe, type, name, avalue.getText().toString());
		spe.apply();
		if (dlg != null) {
			if (dlg.isShowing()) {
				dlg.dismiss();
			}
		}
	}

	/** 文字列エントリがクリック (pref)
	 */
	private void onEntryClick(List lines, Context context, AlertDialog dialog, String filename, AdapterView parent, View view, int position, long id) {
		// The list always ends with the 追加する row, so position indexes either a file line or that
		// row.
		String el = (String) lines.get(position);

		if ("追加する".equals(el)) {
			// 全く新たに
			String name = stripExtension(filename);

			// A new entry opens with empty type and key, so whatever key is typed counts as a
			// change, and saveEntry first removes the empty key.
			showEditDialog(context, dialog, name, "", "");
		} else {

			// Matches lines like <int name="count" value="3" />: group 1 is the tag name and group
			// 2 the key up to the first quote. Lines with no such tag, such as the XML header or
			// <map>, open nothing. A <set> tag yields type set, which shows an empty value and
			// saves nothing.
			Pattern pattern = Pattern.compile("<([a-zA-Z]+) name=\"(.+?)\"");
			Matcher matcher;
			matcher = pattern.matcher(el);
			if (matcher.find()) {
				String type = matcher.group(1);
				String entry = matcher.group(2);

				// ファイルパスには .xml が必要で、prefs名には.xmlはいらない
				String name = stripExtension(filename);
				showEditDialog(context, dialog, name, type, entry);
			}
		}
	}

	/**
	 * Cuts at the last dot, so settings.xml becomes settings and a.b.xml becomes a.b; null or
	 * dotless names come back unchanged.
	 */
	private String stripExtension(String filename) {
		String name = filename;
		if (name != null) {
			int i = name.lastIndexOf(".");
			if (i != -1) {
				name = name.substring(0, i);
			}
		}
		return name;
	}

	/** 環境設定ファイルを表示
	 */
	private void showPrefFile(Context context, String filename) {
		String path = getPrefsDir(context) + "/" + filename;
		List lines = readLines(path);

		// readLines returns a fresh ArrayList, so the add row can be appended after the file
		// content.
		lines.add("追加する");

		LineAdapter adapter = new LineAdapter(context, lines);
		// リストビューにアダプタを設定する
		ListView view = new ListView(context);
		view.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(filename);
		builder.setView(view);

		// dlg is created before the listener is set so it can be handed to showEditDialog and
		// closed after a save.
		AlertDialog dlg = builder.create();

		view.setOnItemClickListener((parent, view1, position, id) -> onEntryClick(lines, context, dlg, filename, parent, view1, position, id));
		dlg.show();


	}

	/**
	 * Every field, including key and value, gets the same suggestions of type names and boolean
	 * literals, shown after one typed character.
	 */
	private AutoCompleteTextView createInputField(Context context, String name, String hint, int inputType) {
		AutoCompleteTextView ed = new AutoCompleteTextView(context);
		ed.setText(name);
		ed.setHint(hint);
		ed.setInputType(inputType);
		ed.setSingleLine(false);
		List<String> myStringArray = new ArrayList<String>();
		myStringArray.add("int");
		myStringArray.add("long");
		myStringArray.add("float");
		myStringArray.add("string");
		myStringArray.add("boolean");
		myStringArray.add("true");
		myStringArray.add("false");

		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, myStringArray);
		ed.setAdapter(myAdapter); //アダプタをセット
		ed.setThreshold(1); // 1文字から候補が出るように
		return ed;
	}

	/**
	 * Boolean.parseBoolean gives false for anything other than a case-insensitive true. A
	 * NumberFormatException only prints its trace, so entering abc for an int writes nothing.
	 */
	private void putTypedValue(SharedPreferences.Editor spe, String type, String name, String s) {
		try {
			if ("int".equals(type)) {
				spe.putInt(name, Integer.parseInt(s));
			} else if ("long".equals(type)) {
				spe.putLong(name, Long.parseLong(s));
			} else if ("float".equals(type)) {
				spe.putFloat(name, Float.parseFloat(s));
			} else if ("string".equals(type)) {
				spe.putString(name, s);
			} else if ("boolean".equals(type)) {
				spe.putBoolean(name, Boolean.parseBoolean(s));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Missing keys show the defaults 0, 0.0, empty or false; unknown types show an empty string.
	 */
	private String readValueAsString(SharedPreferences sp, String type, String name) {
		if ("int".equals(type)) {
			return String.valueOf(sp.getInt(name, 0));
		} else if ("long".equals(type)) {
			return String.valueOf(sp.getLong(name, 0));
		} else if ("float".equals(type)) {
			return String.valueOf(sp.getFloat(name, 0.0f));
		} else if ("string".equals(type)) {
			return sp.getString(name, "");
		} else if ("boolean".equals(type)) {
			return String.valueOf(sp.getBoolean(name, false));
		} else {
			return "";
		}
	}

	/**
	 * Each file click opens another dialog on top, while this file list stays open underneath.
	 */
	public void show(Context context) {
		List files = listPrefFiles(context);
		LineAdapter adapter = new LineAdapter(context, files);
		/// リストビューにアダプタを設定する
		ListView view = new ListView(context);
		view.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("SharedPreferencesを選択");
		builder.setView(view);

		AlertDialog dlg = builder.create();
		view.setOnItemClickListener((parent, view1, position, id) -> onPrefFileClick(context, files, parent, view1, position, id));
		dlg.show();
	}

}
