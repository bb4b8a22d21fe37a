/*
 * Debug dialogs for viewing and editing entries in the AppPreferences singleton.
 * showStatusStoreList lists every stored key plus a trailing add row, and tapping a row opens
 * showEditDialog with that key or an empty key. In the edit dialog, picking a type loads the key's
 * current value as that type into the value field through readValue. The save button converts the
 * text back through storeValue and closes the list dialog. Parse failures in either direction are
 * printed and otherwise ignored.
 */
package app.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import settings.AppPreferences;

public class StatusStoreDialog {
    /**
     * Makes a multi-line field that suggests a fixed set of type names and boolean literals after
     * one typed character. Both the key and value fields use it.
     */
    private AutoCompleteTextView createInputField(Context context,
                                                  String text,
                                                  String hint,
                                                  int inputType) {
        AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(context);
        autoCompleteTextView.setText(text);
        autoCompleteTextView.setHint(hint);
        autoCompleteTextView.setInputType(inputType);
        autoCompleteTextView.setSingleLine(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_dropdown_item_1line,
                new String[] {"int", "long", "float", "string", "boolean", "true", "false"}
        );
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setThreshold(1);

        return autoCompleteTextView;
    }

    /**
     * Returns the stored value as text for the given type name, matched case-sensitively. An
     * unmatched type, such as the placeholder entry, gives an empty string. A
     * NumberFormatException or NullPointerException, for example when the Serializable or
     * Parcelable lookup returns null, is printed, and value keeps its initial empty string.
     */
    private String readValue(String type, String key) {
        String value = "";
        AppPreferences preferences = AppPreferences.getInstance();
        try {
            if("int".equals(type)) {
                value = String.valueOf(preferences.getInt(key));
            } else if("long".equals(type)) {
                value = String.valueOf(preferences.getLong(key));
            } else if("boolean".equals(type)) {
                value = String.valueOf(preferences.getBoolean(key));
            } else if("float".equals(type)) {
                value = String.valueOf(preferences.getFloat(key));
            } else if("double".equals(type)) {
                value = String.valueOf(preferences.getDouble(key));
            } else if("String".equals(type)) {
                value = preferences.getString(key);
            } else if("Serializable".equals(type)) {
                value = preferences.getSerializable(key).toString();
            } else if("Parcelable".equals(type)) {
                value = preferences.getParcelable(key).toString();
            }
        } catch(NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Uses the framework row view and changes only text size, row height and line wrapping, so
     * long keys can wrap onto several lines.
     */
    private class KeyListAdapter extends ArrayAdapter<String> {
        public KeyListAdapter(Context context, List<String> keys) {
            super(context, android.R.layout.simple_list_item_1, keys);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setTextSize(18);
            // setHeight and setMinimumHeight take pixels, while the one-argument setTextSize above
            // uses scaled pixels.
            textView.setHeight(60);
            textView.setMinimumHeight(60);
            textView.setSingleLine(false);
            return textView;
        }
    }

    public void showStatusStoreList(Context context) {
        // add requires getKeys to return a modifiable list; the add row always ends up last.
        List<String> keys = AppPreferences.getInstance().getKeys();
        keys.add("追加する");
        KeyListAdapter adapter = new KeyListAdapter(context, keys);

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        AlertDialog listDialog = new AlertDialog.Builder(context)
                .setTitle("StatusStore キー一覧")
                .setView(listView)
                .create();

        // The listener is set after create because it needs the dialog reference, which it passes
        // on so the save step can dismiss the list.
        listView.setOnItemClickListener((parent, view, position, id) ->
            onKeyItemClicked(keys, context, listDialog, parent, view, position, id));

        listDialog.show();
    }

    private void onKeyItemClicked(List<String> keys, Context context, AlertDialog listDialog,
                                   AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list given to the adapter, so it includes the appended add
        // row.
        String key = keys.get(position);

        if ("追加する".equals(key)) {
            // The add row opens the editor with an empty key, so the key field and title start
            // blank.
            showEditDialog(context, listDialog, "");
        } else {
            showEditDialog(context, listDialog, key);
        }
    }

    private void showEditDialog(Context context, AlertDialog listDialog, String key) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 20, 10, 20);

        // Index 0 is a prompt that matches no branch in readValue or storeValue. Selecting it
        // clears the value field, and saving with it writes nothing.
        String[] typeArray = {
                "型を指定してください",
                "int", "long", "boolean", "float", "double", "String", "Serializable", "Parcelable"
        };
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_list_item_1,
                typeArray
        );

        Spinner typeSpinner = new Spinner(context);
        typeSpinner.setAdapter(typeAdapter);
        layout.addView(typeSpinner);

        AutoCompleteTextView keyEdit = createInputField(context, key, "Key", InputType.TYPE_CLASS_TEXT);
        layout.addView(keyEdit);

        AutoCompleteTextView valueEdit = createInputField(context, "", "Value",InputType.TYPE_CLASS_TEXT);
        layout.addView(valueEdit);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the key field at selection time, so after editing the key, choosing a
                // different type loads the value for the new key.
                String type = (String) parent.getAdapter().getItem(position);
                String keyString = keyEdit.getText().toString();
                valueEdit.setText(readValue(type, keyString));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The title is the key passed in, which is empty for a new entry.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(key)
                .setView(layout)
                .setPositiveButton("変更", (dlg, which) ->
                        onSaveClicked(typeSpinner, keyEdit, valueEdit, listDialog, dlg, which))
                .setNegativeButton("キャンセル", null)
                .create();

        dialog.show();
    }

    /**
     * Reads type, key and value as they are when the button is pressed and stores them. It then
     * dismisses the list dialog if it is still showing. The edit dialog closes through the
     * positive button itself.
     */
    private void onSaveClicked(Spinner typeSpinner, AutoCompleteTextView keyEdit,
                               AutoCompleteTextView valueEdit, AlertDialog listDialog,
                               DialogInterface dlg, int which) {
        String type = (String) typeSpinner.getSelectedItem();
        String keyText = keyEdit.getText().toString();
        String valueText = valueEdit.getText().toString();

        storeValue(type, keyText, valueText);

        if (listDialog != null && listDialog.isShowing()) {
            listDialog.dismiss();
        }
    }

    /**
     * Parses the text for the chosen type and writes it. Serializable, Parcelable and the
     * placeholder match no branch, so nothing is written. A bad number, such as "abc" for int, is
     * printed and nothing is stored. Boolean.parseBoolean never throws: any text other than
     * "true", ignoring case, stores false.
     */
    private void storeValue(String type, String keyText, String valueText) {
        AppPreferences preferences = AppPreferences.getInstance();
        try {
            if ("int".equals(type)) {
                preferences.putInt(keyText, Integer.parseInt(valueText));
            } else if ("long".equals(type)) {
                preferences.putLong(keyText, Long.parseLong(valueText));
            } else if ("boolean".equals(type)) {
                preferences.putBoolean(keyText, Boolean.parseBoolean(valueText));
            } else if ("float".equals(type)) {
                preferences.putFloat(keyText, Float.parseFloat(valueText));
            } else if ("double".equals(type)) {
                preferences.putDouble(keyText, Double.parseDouble(valueText));
            } else if ("String".equals(type)) {
                preferences.putString(keyText, valueText);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
