/*
 * Builds a dialog that composes one event and sends it through ApplianceConnector.
 * showGenerateDialog fills five lists of InputField with default values, then shows a menu from
 * which the user picks the event key or opens a field dialog for each category. An edit reaches an
 * InputField's value only when that dialog's OK runs saveFields, and its clear button runs
 * clearFields. The send button reads only those stored values and eventKey, and it leaves out each
 * category whose deciding value is empty or, for step counts, "-1".
 */
package app.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.appliance.ApplianceConnector;
import app.util.DateUtils;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HabitEventDialog {

    /**
     * These keys serve both as the event-type choices and as dropdown suggestions for the next and
     * previous habit events. Their order matters, because defaults are picked by index, such as
     * eventKeys[3] for the event type.
     */
    private static final String[] eventKeys = {
            "wakeup", "sleep", "out_home", "back_home", "arrive_office", "leave_office", "getoff"
    };

    /**
     * Pairs an input view with the JSON key it fills and its committed value. value is the only
     * part the send step reads, and it differs from the view text until saveFields copies that
     * text over.
     */
    private class InputField {
        private AutoCompleteTextView view;
        private String key;
        private String value;

        InputField(AutoCompleteTextView view, String key, String value) {
            this.view = view;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Enlarges list rows to 18sp text and a 60-pixel height and lets long labels wrap.
     */
    private class ItemAdapter extends ArrayAdapter {
        public ItemAdapter(Context context, List items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setTextSize(18);
            v.setHeight(60);
            v.setMinimumHeight(60);
            v.setSingleLine(false);
            return v;
        }
    }

    /*
     * フィールドを生成する。
     */

    private AutoCompleteTextView createTextField(Context context, String text, String hint, int inputType) {
        return createDropdownField(context, text, hint, null, inputType);
    }

    /**
     * Passing null strings gives a plain text field with no suggestions. A threshold of 1 shows
     * suggestions after the first typed character. clearFields and the send step later test the
     * input type set here to choose between text and number handling.
     */
    private AutoCompleteTextView createDropdownField(Context context, String text, String hint, String[] strings, int inputType) {
        AutoCompleteTextView v = new AutoCompleteTextView(context);
        v.setText(text);
        v.setHint(hint);
        v.setInputType(inputType);
        v.setSingleLine(true);
        if (strings != null) {
            v.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, strings));
        }
        v.setThreshold(1);
        return v;
    }

    /*
     * ダイアログ等の表示
     */

    private List itemLabels = new ArrayList() {{
        // These category labels must stay in the same order as the cases in showFieldsForIndex,
        // since a tapped position selects both the label and the field list.
        add("\u7fd2\u6163");
        add("\u6b21\u306e\u7fd2\u6163");
        add("\u6b69\u6570");
        add("\u524d\u306e\u7fd2\u6163");
        add("\u4e88\u5b9a");
    }};

    private void onDataItemClick(Context context, AdapterView parent, View v, int position, long id) {
        showFieldsForIndex(context, position);
    }

    private void showFieldsDialog(Context context, List fields, String title) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(10, 20, 10, 20);
        // The same view objects are reused each time a field dialog opens, and an Android view can
        // have only one parent. Each view is therefore detached from the layout of an earlier
        // dialog before it is added here.
        for (InputField field : (List<InputField>) fields) {
            View view = field.view;
            if (view.getParent() != null) {
                ((LinearLayout) view.getParent()).removeView(view);
            }
            ll.addView(view);

        }

        // OK stores the current texts as values. The second button resets only the values, so the
        // views keep showing the old text and a later OK would store that text again.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(ll)
                .setPositiveButton("OK", (dialog, which) -> saveFields(fields, dialog, which))
                .setNegativeButton("\u30af\u30ea\u30a2", (dialog, which) -> clearFields(fields, dialog, which))
                .create()
                .show();
    }

    private static void saveFields(List fields, DialogInterface dialogInterface, int i) {
        for (InputField field : (List<InputField>) fields) {
            field.value = field.view.getText().toString();
        }
    }

    private static void clearFields(List fields, DialogInterface dialogInterface, int i) {
        for (InputField field : (List<InputField>) fields) {
            // Clearing depends on the exact input type given at creation: text fields become ""
            // and number fields "-1". The send step treats these values as "leave this category
            // out" when they are in the deciding fields.
            if (field.view.getInputType() == InputType.TYPE_CLASS_TEXT) {
                field.value = "";
            } else if (field.view.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                field.value = "-1";
            }
        }
    }

    private List titles = new ArrayList() {{
        // Entries of the top menu: in showEventTypeDialog, position 0 opens the event-type chooser
        // and position 1 the category list.
        add("\u30a4\u30d9\u30f3\u30c8\u30bf\u30a4\u30d7");
        add("\u5404\u7a2e\u30c7\u30fc\u30bf");
    }};

    private void onEventItemClick(Context context, AdapterView parent, View v, int position, long id) {
        showEventTypeDialog(context, position);
    }

    private void showEventTypeDialog(Context context, int which) {
        switch (which) {
            case 0: {
                new AlertDialog.Builder(context)
                        .setTitle((CharSequence) titles.get(which))
                        .setSingleChoiceItems(eventKeys, java.util.Arrays.asList(eventKeys).indexOf(eventKey), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is stored as soon as it is tapped, so it stays even
                                // if the dialog is dismissed without OK, which only closes the
                                // dialog.
                                eventKey = eventKeys[which].toString();
                            }
                        })
                        .setPositiveButton("OK", null)
                        .show();
                break;
            }
            case 1: {
                ItemAdapter adapter = new ItemAdapter(context, itemLabels);
                ListView listView = new ListView(context);
                listView.setAdapter(adapter);
                // Each tap opens the field dialog for that category through showFieldsForIndex.
                listView.setOnItemClickListener((p, v, position, id) -> onDataItemClick(context, p, v, position, id));

                new AlertDialog.Builder(context)
                        .setTitle((CharSequence) titles.get(which))
                        .setView(listView)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Positions outside 0 to 4 fall through the switch and show nothing.
     */
    private void showFieldsForIndex(Context context, int index) {
        switch (index) {
            case 0:
                showFieldsDialog(context, habitFields, (String) itemLabels.get(index));
                break;
            case 1:
                showFieldsDialog(context, nextHabitFields, (String) itemLabels.get(index));
                break;
            case 2:
                showFieldsDialog(context, pedometerFields, (String) itemLabels.get(index));
                break;
            case 3:
                showFieldsDialog(context, prevHabitFields, (String) itemLabels.get(index));
                break;
            case 4:
                showFieldsDialog(context, scheduleFields, (String) itemLabels.get(index));
                break;
        }
    }

    private String eventKey = "";

    private String[] timeCompareKeys = {
            "faster_than_usual",
            "later_than_usual"
    };

    private String[] stepCompareKeys = {
            "more_than_usual",
            "less_than_usual",
            "achieve",
            "continued_less_steps"
    };

    /**
     * Each list keeps its InputFields in a fixed order that the send step relies on. The first
     * field decides whether habit, next-habit, previous-habit and schedule data are included, and
     * the second field, the step count, decides for pedometer data.
     */
    private List habitFields = new ArrayList();
    private List nextHabitFields = new ArrayList();
    private List pedometerFields = new ArrayList();
    private List prevHabitFields = new ArrayList();
    private List scheduleFields = new ArrayList();

    /**
     * ダイアログを表示する。
     */
    public void showGenerateDialog(Context context) {
        // 各種初期値。※ここの文字列に拘らず変数を参照すること。
        eventKey = eventKeys[3].toString();
        AutoCompleteTextView timeCompareText = createDropdownField(context, timeCompareKeys[0], "type", timeCompareKeys, InputType.TYPE_CLASS_TEXT);
        habitFields.add(new InputField(timeCompareText, "type", timeCompareKeys[0]));
        // Number fields keep their defaults as strings, such as "30" here and "1320" from 22 * 60
        // below. They are turned back into ints with Integer.parseInt only at send time.
        AutoCompleteTextView minuteText = createTextField(context, Integer.toString(30), "minute", InputType.TYPE_CLASS_NUMBER);
        habitFields.add(new InputField(minuteText, "minute", Integer.toString(30)));

        AutoCompleteTextView nextEventText = createDropdownField(context, eventKeys[1], "event", eventKeys, InputType.TYPE_CLASS_TEXT);
        nextHabitFields.add(new InputField(nextEventText, "event", eventKeys[1]));
        AutoCompleteTextView nextUsualTimeText = createTextField(context, Integer.toString(22 * 60), "usual_time", InputType.TYPE_CLASS_NUMBER);
        nextHabitFields.add(new InputField(nextUsualTimeText, "usual_time", Integer.toString(22 * 60)));

        AutoCompleteTextView stepCompareText = createDropdownField(context, stepCompareKeys[1], "type", stepCompareKeys, InputType.TYPE_CLASS_TEXT);
        pedometerFields.add(new InputField(stepCompareText, "type", stepCompareKeys[1]));
        AutoCompleteTextView stepCountText = createTextField(context, Integer.toString(12345), "step_count", InputType.TYPE_CLASS_NUMBER);
        pedometerFields.add(new InputField(stepCountText, "step_count", Integer.toString(12345)));
        AutoCompleteTextView usualStepCountText = createTextField(context, Integer.toString(12346), "usual_step_count", InputType.TYPE_CLASS_NUMBER);
        pedometerFields.add(new InputField(usualStepCountText, "usual_step_count", Integer.toString(12346)));

        AutoCompleteTextView prevEventText = createDropdownField(context, eventKeys[2], "event", eventKeys, InputType.TYPE_CLASS_TEXT);
        prevHabitFields.add(new InputField(prevEventText, "event", eventKeys[2]));
        // Sets today's date to 08:00:00.000 in the default time zone and formats it with
        // DateUtils.formatTime as the previous-habit usual time, kept as text.
        Calendar prevUsualTime = Calendar.getInstance();
        prevUsualTime.set(Calendar.HOUR_OF_DAY, 8);
        prevUsualTime.set(Calendar.MINUTE, 0);
        prevUsualTime.set(Calendar.SECOND, 0);
        prevUsualTime.set(Calendar.MILLISECOND, 0);
        String timeString = DateUtils.formatTime(prevUsualTime.getTimeInMillis());
        AutoCompleteTextView prevUsualTimeText = createTextField(context, timeString, "2018-12-22T00:00:00+09:00", InputType.TYPE_CLASS_TEXT);
        prevHabitFields.add(new InputField(prevUsualTimeText, "usual_time", timeString));

        AutoCompleteTextView scheduleEventText = createTextField(context, "", "\u4e88\u5b9a", InputType.TYPE_CLASS_TEXT);
        // The schedule event starts empty, so schedule data is left out until a non-empty event is
        // saved with OK.
        scheduleFields.add(new InputField(scheduleEventText, "event", ""));
        AutoCompleteTextView scheduleTimeText = createTextField(context, "2018-12-22T00:00:00+09:00", "2018-12-22T00:00:00+09:00", InputType.TYPE_CLASS_TEXT);
        // The view shows a sample timestamp, but the committed value starts as "". Unless OK is
        // pressed in the schedule dialog, the time sent is empty.
        scheduleFields.add(new InputField(scheduleTimeText, "time", ""));

        // ダイアログを表示して値を変更する。
        ItemAdapter adapter = new ItemAdapter(context, titles);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> onEventItemClick(context, parent, v, position, id));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("\u30a4\u30d9\u30f3\u30c8\u751f\u6210")
                .setView(listView)
                .setPositiveButton("\u9001\u4fe1", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both callbacks are empty, so this dialog does not report the outcome of
                        // the send.
                        final ApplianceConnector connector = new ApplianceConnector(context, new ApplianceConnector.RequestCallback() {
                            @Override
                            public void onRequestStarted(ApplianceConnector.ApiRequest apiType) {
                            }

                            @Override
                            public void onRequestResult(ApplianceConnector.ApiRequest apiType, int result) {
                            }
                        });

                        JSONArray eventsArray = new JSONArray();
                        JSONObject event = new JSONObject();
                        // Taken once at send time and shared by every data item.
                        String now = DateUtils.nowString();
                        try {
                            event.put("event_key", eventKey);
                            JSONArray dataArray = new JSONArray();
                            // TextUtils.isEmpty also treats null as empty. A number value that
                            // does not parse as int is caught below like a JSONException.
                            if (!TextUtils.isEmpty(((InputField) habitFields.get(0)).value)) {
                                JSONObject dataItem = new JSONObject();
                                dataItem.put("time", now);
                                JSONObject value = new JSONObject();
                                value.put("category", "habit");
                                // Text fields are copied as strings and number fields as ints
                                // under each field's key, so the default habit object holds
                                // "category", "type" and "minute" with the int 30.
                                for (InputField field : (List<InputField>) habitFields) {
                                    if (field.view.getInputType() == InputType.TYPE_CLASS_TEXT)
                                        value.put(field.key, field.value);
                                    else if (field.view.getInputType() == InputType.TYPE_CLASS_NUMBER)
                                        value.put(field.key, Integer.parseInt(field.value));
                                }
                                dataItem.put("value", value);
                                dataArray.put(dataItem);
                            }
                            if (!TextUtils.isEmpty(((InputField) nextHabitFields.get(0)).value)) {
                                JSONObject dataItem = new JSONObject();
                                dataItem.put("time", now);
                                JSONObject value = new JSONObject();
                                value.put("category", "next_habit");
                                for (InputField field : (List<InputField>) nextHabitFields) {
                                    if (field.view.getInputType() == InputType.TYPE_CLASS_TEXT)
                                        value.put(field.key, field.value);
                                    else if (field.view.getInputType() == InputType.TYPE_CLASS_NUMBER)
                                        value.put(field.key, Integer.parseInt(field.value));
                                }
                                dataItem.put("value", value);
                                dataArray.put(dataItem);
                            }
                            // Pedometer data is skipped only when step_count equals "-1", the
                            // value clearFields writes. An empty step count passes this check and
                            // ends in the NumberFormatException handler.
                            if (!((InputField) pedometerFields.get(1)).value.equals("-1")) {
                                JSONObject dataItem = new JSONObject();
                                dataItem.put("time", now);
                                JSONObject value = new JSONObject();
                                value.put("category", "pedometer");
                                for (InputField field : (List<InputField>) pedometerFields) {
                                    if (field.view.getInputType() == InputType.TYPE_CLASS_TEXT)
                                        value.put(field.key, field.value);
                                    else if (field.view.getInputType() == InputType.TYPE_CLASS_NUMBER)
                                        value.put(field.key, Integer.parseInt(field.value));
                                }
                                dataItem.put("value", value);
                                dataArray.put(dataItem);
                            }
                            if (!TextUtils.isEmpty(((InputField) prevHabitFields.get(0)).value)) {
                                JSONObject dataItem = new JSONObject();
                                dataItem.put("time", now);
                                JSONObject value = new JSONObject();
                                value.put("category", "prev_habit");
                                for (InputField field : (List<InputField>) prevHabitFields) {
                                    if (field.view.getInputType() == InputType.TYPE_CLASS_TEXT)
                                        value.put(field.key, field.value);
                                    else if (field.view.getInputType() == InputType.TYPE_CLASS_NUMBER)
                                        value.put(field.key, Integer.parseInt(field.value));
                                }
                                dataItem.put("value", value);
                                dataArray.put(dataItem);
                            }
                            if (!TextUtils.isEmpty(((InputField) scheduleFields.get(0)).value)) {
                                JSONObject dataItem = new JSONObject();
                                dataItem.put("time", now);
                                JSONObject value = new JSONObject();
                                value.put("category", "schedule");
                                // Unlike the other categories, the schedule fields go into one
                                // object, wrapped in an "info" array inside value.
                                JSONArray infoArray = new JSONArray();
                                JSONObject info = new JSONObject();
                                for (InputField field : (List<InputField>) scheduleFields) {
                                    if (field.view.getInputType() == InputType.TYPE_CLASS_TEXT)
                                        info.put(field.key, field.value);
                                    else if (field.view.getInputType() == InputType.TYPE_CLASS_NUMBER)
                                        info.put(field.key, Integer.parseInt(field.value));
                                }
                                infoArray.put(info);
                                value.put("info", infoArray);
                                dataItem.put("value", value);
                                dataArray.put(dataItem);
                            }
                            // The event is added to eventsArray only if every step above succeeds.
                            event.put("data", dataArray);
                            eventsArray.put(event);
                        } catch (JSONException | NumberFormatException e) {
                        }
                        // Runs even after a caught exception. In that case eventsArray is still
                        // empty, and an empty array is sent with the stored link token.
                        connector.sendEvents(CocoroPrefs.getLinkToken(context), eventsArray);
                    }
                }).setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", null)
                .create();
        dialog.show();
    }
}
