/*
 * Shows an eight-row profile list for one user slot held by the BleManagerFragment store, and
 * edits each entry through a small dialog. Tapping a row calls onItemSelected, which opens a
 * choice, date or text-input dialog. Each dialog is built by a static newInstance that puts
 * display values into a Bundle and sets its callback on the instance. When the user confirms, the
 * callback writes into the TNTUserInformation captured at opening and calls invalidateViews, so
 * getView re-reads the current user. selectedIndex is the shared state: the user-ID dialog changes
 * it, every other dialog and row reads it, and the close button reports it to the
 * OnUserSelectedListener.
 */
package measure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.synonor.comm.ble.TNTUserInformation;
import jp.co.welrirel.android.emopar.R;

/**
 * 個人設定(ユーザ登録)Fragment
 */
public class UserInfoFragment extends Fragment {

    /** 選択状態のユーザのインデックス */
    private int selectedIndex = 0;
    /** BleManagerFragment */
    private BleManagerFragment userStore;
    /**
     * Assigned in onCreateView; every apply method calls invalidateViews on it, so rows are
     * redrawn from the current user's data.
     */
    private ListView listView;
    /**
     * Receives selectedIndex when the close button is tapped; may be null, in which case closing
     * does nothing.
     */
    private OnUserSelectedListener listener;

    public UserInfoFragment() {
        super();
    }

    /**
     * Callback fired only from onCloseClicked, with the index of the user slot being edited.
     */
    public interface OnUserSelectedListener {
        void onSelected(int index);
    }

    /**
     * テキスト入力ダイアログ
     */
    public static class TextInputDialogFragment extends DialogFragment {
        public interface OnTextSubmitListener {
            void onSubmit(String text);
        }
        /** リスナ */
        private OnTextSubmitListener listener = null;
        /**
         * Created in onCreateDialog and read by onPositiveClick, so the OK handler depends on the
         * dialog having been built first.
         */
        private EditText input;
        /**
         * Set by newInstance before the dialog is shown; onCreateDialog reads it when building the
         * EditText.
         */
        private InputFilter filter;
        public TextInputDialogFragment() {
            super();
        }
        /**
         * Display values go into the Bundle, while the listener and filter are set on the instance
         * fields. A message or hint of -1 means that part is omitted, because onCreateDialog
         * applies each only when it is at least 0.
         */
        public static TextInputDialogFragment newInstance(
                String title, int message, int hint, String value, String unit,
                OnTextSubmitListener listener, InputFilter filter) {
            TextInputDialogFragment frag = new TextInputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("message", message);
            args.putString("value", value);
            args.putString("unit", unit);
            args.putInt("hint", hint);
            frag.setArguments(args);
            frag.setListener(listener);
            frag.setFilter(filter);
            return frag;
        }
        public void setFilter(InputFilter f) {
            filter = f;
        }
        public void setListener(OnTextSubmitListener l) {
            listener = l;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater =
                    (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.dialog_measure_user_input, null, false);
            input = (EditText)root.findViewById(R.id.editText);
            String title = getArguments().getString("title");
            int message = getArguments().getInt("message");
            String value = getArguments().getString("value");
            String unit = getArguments().getString("unit");
            int hint = getArguments().getInt("hint");
            input.setText(value);
            // The caller's filter runs first, then a 5-character LengthFilter. When no filter is
            // given, neither filter is installed and the length is not limited.
            if (filter != null) input.setFilters(
                    new InputFilter[]{filter, new InputFilter.LengthFilter(5)});
            TextView unitLabel = (TextView)root.findViewById(R.id.unit_label);
            // With a non-empty unit, the text is right-aligned so it sits next to the unit label.
            if (unit != null && !unit.isEmpty()) input.setGravity(Gravity.END);
            // The nickname dialog passes -1 here, so it shows no hint; the height dialog passes a
            // string resource.
            if (hint >= 0) input.setHint(hint);
            unitLabel.setText(unit);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title);
            // The height dialog passes -1, so it has only a title; the nickname dialog shows its
            // character-set message.
            if (message >= 0) builder.setMessage(message);
            return builder
                    .setView(root)
                    .setPositiveButton(R.string.text_ok, (dialog, which) -> this.onPositiveClick(dialog, which))
                    .create();
        }
        /**
         * 「OK」ボタンが押されたときのイベントハンドラ
         */
        private void onPositiveClick(DialogInterface dialog, int id) {
            // The text goes to the listener exactly as typed, with no trimming, so an empty string
            // can be submitted.
            if (listener != null) listener.onSubmit(input.getText().toString());
        }
    }

    /**
     * 選択ダイアログ
     */
    public static class ChoiceDialogFragment extends DialogFragment {
        /** リスナ */
        private DialogInterface.OnClickListener listener = null;
        /** ダイアログ */
        private Dialog dialog = null;
        public ChoiceDialogFragment() {
            super();
        }
        /**
         * padding becomes the transparent divider height, spacing rows apart; the user-ID list
         * passes 80 to make room for its two-line entries.
         */
        public static ChoiceDialogFragment newInstance(
                String title, String[] contents, int checked_item, int padding,
                DialogInterface.OnClickListener listener) {
            ChoiceDialogFragment frag = new ChoiceDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putStringArray("items", contents);
            args.putInt("checked_item", checked_item);
            args.putInt("padding", padding);
            frag.setArguments(args);
            frag.setListener(listener);
            return frag;
        }
        /**
         * Short form used for the single-line lists (gender, figure, tare, area), with a 20-pixel
         * row gap.
         */
        public static ChoiceDialogFragment newInstance(
                String title, String[] contents, int checked_item, DialogInterface.OnClickListener listener) {
            return newInstance(title, contents, checked_item, 20, listener);
        }
        public void setListener(DialogInterface.OnClickListener l) {
            listener = l;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String[] items = getArguments().getStringArray("items");
            int checked_item = getArguments().getInt("checked_item");
            // Defaults to -1 when absent; only a positive value is applied below, so otherwise the
            // ListView keeps its own divider height.
            int padding = getArguments().getInt("padding", -1);
            if (items == null) return null;

            LayoutInflater inflater =
                    (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.dialog_measure_user_select,
                    null, false);

            // ArrayAdapterを生成
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item, items);
            // ListViewにAdapterを登録
            ListView listView = (ListView)root.findViewById(R.id.list_view);
            // Single-choice mode lets setItemChecked highlight the current value; setSelection
            // also scrolls it into view in long lists.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
            if (padding > 0) listView.setDividerHeight(padding);
            listView.setAdapter(adapter);
            // ItemのClickイベントを追加
            listView.setOnItemClickListener((parent, view, which, id) -> this.onItemClick(parent, view, which, id));
            // 現在値を選択状態にする
            listView.setSelection(checked_item);
            listView.setItemChecked(checked_item, true);

            // Kept in a field so onItemClick can pass the dialog to the listener, which dismisses
            // it.
            dialog =  new AlertDialog.Builder(getActivity()).setTitle(title).setView(root).create();
            return dialog;
        }

        /**
         * The dialog has no buttons, so tapping an item is the only way to choose. which is the
         * list position, and the callers' apply methods use it directly as the stored value or
         * index.
         */
        private void onItemClick(AdapterView parent, View view, int which, long id) {
            if (listener != null) listener.onClick(dialog, which);
        }
    }

    /**
     * 日付選択ダイアログ
     */
    public static class DatePickerDialogFragment extends DialogFragment {
        public interface OnDateSetListener {
            void onDateSet(Date date);
        }
        /** 日時選択 */
        private OnDateSetListener listener = null;
        /**
         * Held so the OK handler can read the picked year, month and day after the dialog is
         * built.
         */
        private DatePicker datePicker = null;
        public DatePickerDialogFragment() {
            super();
        }
        public static DatePickerDialogFragment newInstance(
        String title, Date date, OnDateSetListener listener) {
            DatePickerDialogFragment frag = new DatePickerDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putSerializable("date", date);
            frag.setArguments(args);
            frag.setListener(listener);
            return frag;
        }
        public void setListener(OnDateSetListener l) {
            listener = l;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            Date date = (Date)getArguments().getSerializable("date");

            Calendar cal = Calendar.getInstance();
            // With no date, the picker opens on today's date.
            if (date != null) cal.setTime(date);

            datePicker
                    = (DatePicker) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_picker,null, false);
            // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
            // unchanged; no change listener is needed because the values are read on OK.
            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

            return new AlertDialog.Builder(getActivity()).setTitle(title).setView(datePicker)
                    .setPositiveButton(R.string.text_ok, (dialog, which) -> this.onPositiveClick(dialog, which))
                    .create();
        }
        /**
         * 「OK」ボタンが押されたときのイベントハンドラ
         */
        private void onPositiveClick(DialogInterface dialog, int id) {
            if (listener != null) {
                // Clearing focus makes the picker commit a value still being typed into one of its
                // fields before the getters read it.
                datePicker.clearFocus();
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                Calendar cal = Calendar.getInstance();
                // Only the date fields are set, so the time of day stays as it was when
                // getInstance ran. For example, picking 2000-01-15 at 14:03 yields 2000-01-15
                // 14:03 local time.
                cal.set(year, month, day);
                listener.onDateSet(cal.getTime());
            }
        }
    }

    /**
     * インスタンスを生成する
     *
     * @param listener 設定完了後の呼び出し先リスナ
     * @return 本クラスのインスタンス
     */
    public static UserInfoFragment newInstance(OnUserSelectedListener listener,
                                               BleManagerFragment store){
        // The listener and store are set directly on the new instance rather than passed through
        // arguments.
        UserInfoFragment frag = new UserInfoFragment();

        frag.setListener(listener);
        frag.setUserStore(store);
        return frag;
    }

    private void notifySelected(int index) {
        if (listener != null) listener.onSelected(index);
    }

    private void setListener(OnUserSelectedListener l){
        listener = l;
    }

    /**
     * UserStoreのセット
     */
    private void setUserStore(BleManagerFragment store){
        userStore = store;
    }

    private void showAreaDialog(final String title) {
        // The user is looked up once here, and the callback writes to that same object even if
        // selectedIndex changes while the dialog is open.
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        ArrayList<String>areas = new ArrayList<>();
        // Five entries are requested; getAreaName returns null for any index past the end of
        // R.array.areas.
        int size = 5;
        for (int i = 0; i < size; i++) {
            String area = getAreaName(i);
            areas.add(area);
        }
        ChoiceDialogFragment dialog_frag = ChoiceDialogFragment.newInstance
                (title, areas.toArray(new String[areas.size()]), current_user.getArea(),
                        (di, which) -> applyArea(current_user, di, which));
        dialog_frag.show(getFragmentManager(), "Area");
    }

    private void showBirthdayDialog(final String title) {
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        DatePickerDialogFragment frag = DatePickerDialogFragment.newInstance
                (title, current_user.getDateOfBirth(), (date) -> applyBirthday(current_user, date));
        frag.show(getFragmentManager(), "Birthday");
    }

    /**
     * The figure value stored on the user is the index into R.array.figures, both for the initial
     * check and in applyFigure.
     */
    private void showFigureDialog(final String title) {
        Resources res = getActivity().getResources();
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        String[] figures = res.getStringArray(R.array.figures);
        ChoiceDialogFragment dialog_frag = ChoiceDialogFragment.newInstance
                (title, figures, current_user.getFigure(),
                        (di, which) -> applyFigure(current_user, di, which));
        dialog_frag.show(getFragmentManager(), "Figure");
    }

    /**
     * Like figure, gender is stored as an index into R.array.genders; getView and showUserIdDialog
     * index the same array with it.
     */
    private void showGenderDialog(final String title) {
        Resources res = getActivity().getResources();
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        String[] genders = res.getStringArray(R.array.genders);
        ChoiceDialogFragment dialog_frag = ChoiceDialogFragment.newInstance
                (title, genders, current_user.getGender(),
                        (di, which) -> applyGender(current_user, di, which));
        dialog_frag.show(getFragmentManager(), "Gender");
    }

    private void showTareDialog(final String title) {
        Resources res = getActivity().getResources();
        // Produces 21 entries, from 0.00 to 2.00 in steps of 0.10.
        int show_percent_max = 20;
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        ArrayList<String>tares = new ArrayList<>();
        int init = 0;
        for (int i = 0; i <= show_percent_max; i++) {
            // Formatting to two decimals hides floating-point error, so i=3 gives "0.30" rather
            // than 0.30000000000000004. The default locale is used, so the decimal separator can
            // be a comma.
            String tare = String.format(Locale.getDefault(), "%.2f", 0.1 * i);
            tares.add(tare + res.getString(R.string.tare_percent));
            // The initial check is found by matching the stored tare string against the formatted
            // text; if nothing matches, the first entry (0.00) stays checked.
            if (tare.equals(current_user.getTare())) init = i;
        }

        ChoiceDialogFragment dialog_frag = ChoiceDialogFragment.newInstance
                (title, tares.toArray(new String[tares.size()]), init,
                        (di, which) -> applyTare(current_user, tares, res, di, which));
        dialog_frag.show(getFragmentManager(), "Tare");
    }

    private void showUserIdDialog(final String title) {
        Resources res = getActivity().getResources();
        ArrayList<String>users = new ArrayList<>();
        // One entry per slot up to getMaxUsers, each read from getUserInfos by position, so that
        // list must hold at least that many users.
        int size = userStore.getMaxUsers();
        for (int i = 0; i < size; i++) {
            TNTUserInformation user =  userStore.getUserInfos().get(i);
            String date_str = (String) DateFormat.format("yyyy/MM/dd", user.getDateOfBirth());
            String nickname;
            String summary;
            // A nickname limit of zero or less means the device has no nicknames, so the summary
            // leaves that part empty.
            if (userStore.getNicknameMaxLength() <= 0) {
                nickname = "";
            } else {
                nickname = (user.getNickname() == null)
                        ? res.getString(R.string.dummy_nickname) : user.getNickname();
            }
            String gender = res.getStringArray(R.array.genders)[user.getGender()];
            // Builds a two-line entry with a 1-based slot number, e.g. "1" then "2000/01/01 nick"
            // followed by the gender label.
            summary = String.format(Locale.getDefault(), "%d\n%s %s %s",
                    i+1, date_str, nickname, gender);
            users.add(summary);
        }

        ChoiceDialogFragment dialog_frag = ChoiceDialogFragment.newInstance
                (title, users.toArray(new String[users.size()]), selectedIndex, 80,
                        (di, which) -> selectUser(di, which));
        dialog_frag.show(getFragmentManager(), "UserId");
    }

    private void showHeightDialog(String title) {
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        // No message (-1), a hint, the current height as the initial text, a cm unit label, and
        // filterHeight to limit what can be typed.
        TextInputDialogFragment dialog_frag = TextInputDialogFragment.newInstance
                (title, -1, R.string.message_new_height_value,
                        current_user.getHeight(), getString(R.string.unit_cm),
                        (text) -> applyHeight(current_user, text),
                        (source, start, end, dest, dstart, dend) ->
                                filterHeight(source, start, end, dest, dstart, dend));
        dialog_frag.show(getFragmentManager(), "Height");
    }

    private void showNicknameDialog(String title) {
        TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
        // Letters, digits, underscore, hyphen and whitespace are allowed; the empty string also
        // matches, so deleting all the text is allowed.
        final Pattern check = Pattern.compile("^[A-Za-z0-9_\\-\\s]*$");
        TextInputDialogFragment dialog_frag = TextInputDialogFragment.newInstance
                (title, R.string.message_alphanumeric, -1,
                        current_user.getNickname(), "",
                        (text) -> saveNickname(current_user, text),
                        (source, start, end, dest, dstart, dend) ->
                                filterNickname(check, source, start, end, dest, dstart, dend));
        dialog_frag.show(getFragmentManager(), "Nickname");
    }

    /**
     * Returns null for an index outside R.array.areas instead of throwing.
     */
    private String getAreaName(int area_index) {
        String area;
        String[] areas = getActivity().getResources().getStringArray(R.array.areas);
        if (area_index >= areas.length || area_index < 0) {
            area = null;
        } else {
            area = areas[area_index];
        }
        return area;
    }

    /**
     * Closing reports the current slot; edits are already written to the user objects, so there is
     * nothing else to save.
     */
    private void onCloseClicked(View view) {
        notifySelected(selectedIndex);
    }

    /**
     * position indexes both the row and the items label array, so the order of
     * R.array.user_information_entries must match these cases. Row 1 (nickname) opens only when
     * getView has enabled it, which happens when the store allows nicknames.
     */
    private void onItemSelected(String[] items, final AdapterView a, final View v, int position, final long l) {
        switch (position) {
            case 0:
                showUserIdDialog(items[position]);
                break;
            case 1:
                if (v.isEnabled()) {
                    showNicknameDialog(items[position]);
                }
                break;
            case 2:
                showBirthdayDialog(items[position]);
                break;
            case 3:
                showGenderDialog(items[position]);
                break;
            case 4:
                showHeightDialog(items[position]);
                break;
            case 5:
                showFigureDialog(items[position]);
                break;
            case 6:
                showTareDialog(items[position]);
                break;
            case 7:
                showAreaDialog(items[position]);
                break;
        }
    }

    /**
     * Choice dialogs have no buttons, so each choice handler dismisses the dialog itself; the date
     * and text dialogs close through their OK button.
     */
    private void applyArea(TNTUserInformation user, DialogInterface di, int which) {
        user.setArea(which);
        di.dismiss();
        listView.invalidateViews();
    }

    /**
     * The picked date is stored as is, including the time of day carried over from the picker's
     * Calendar.
     */
    private void applyBirthday(TNTUserInformation user, Date date) {
        user.setDateOfBirth(date);
        listView.invalidateViews();
    }

    private void applyFigure(TNTUserInformation user, DialogInterface di, int which) {
        user.setFigure(which);
        di.dismiss();
        listView.invalidateViews();
    }

    private void applyGender(TNTUserInformation user, DialogInterface di, int which) {
        user.setGender(which);
        di.dismiss();
        listView.invalidateViews();
    }

    /**
     * Removes the percent text so that "0.30%" is stored as "0.30", the same form that
     * showTareDialog compares against.
     */
    private void applyTare(TNTUserInformation user, ArrayList<String> tares, Resources res, DialogInterface di, int which) {
        user.setTare(tares.get(which).replace(res.getString(R.string.tare_percent), ""));
        di.dismiss();
        listView.invalidateViews();
    }

    /**
     * Changing the slot redraws every row, because getView reads all values from the user at
     * selectedIndex.
     */
    private void selectUser(DialogInterface di, int which) {
        selectedIndex = which;
        di.dismiss();
        listView.invalidateViews();
    }

    /**
     * Stores the text as typed; filterHeight and the length filter have already limited it to at
     * most 5 characters that parse as a non-negative number.
     */
    private void applyHeight(TNTUserInformation user, String text) {
        user.setHeight(text);
        listView.invalidateViews();
    }

    private void saveNickname(TNTUserInformation user, String text) {
        user.setNickname(text);
        listView.invalidateViews();
    }

    /**
     * Rebuilds the text as it would look after the edit and keeps the insertion only if that text
     * parses as a float that is at least 0 and is at most 5 characters. For example, "170" plus
     * "." gives "170.", which is accepted, while "170.5" plus "5" gives 6 characters and is
     * rejected. Deleting everything gives "", which fails to parse, but the returned "" equals the
     * empty source, so the deletion still happens.
     */
    private static CharSequence filterHeight(CharSequence source,
                                             int start, int end, Spanned dest, int dstart, int dend) {
        String str = dest.toString().substring(0, dstart) + source +
                dest.toString().substring(dend);
        try {
            if (Float.parseFloat(str) >= 0 && str.length() <= 5) return source;
        } catch (NumberFormatException ignored) {}
        return "";
    }

    /**
     * Valid text longer than 5 characters is shortened by cutting the end of the insertion. For
     * example, "abcd" plus "xyz" makes 7 characters, so 7-5=2 are dropped and only "x" is
     * inserted. Text that fails the pattern rejects the whole insertion.
     */
    private static CharSequence filterNickname(Pattern check, CharSequence source,
                                               int start, int end, Spanned dest, int dstart, int dend) {
        String str = dest.toString().substring(0, dstart) + source +
                dest.toString().substring(dend);
        if (check.matcher(str).find()) {
            if (str.length() > 5) {
                source = source.subSequence(0, Math.max(0, source.length() - (str.length() - 5)));
            }
        } else {
            source = "";
        }
        return source;
    }

    /**
     * Builds the profile list and then opens the user-ID dialog right away, so a slot is picked
     * before any other row is edited.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_measure_user_info, container, false);
        root.findViewById(R.id.close).setOnClickListener((v) -> onCloseClicked(v));

        final Resources res = getActivity().getResources();
        final String[] items = res.getStringArray(R.array.user_information_entries);

        // Listに表示するItem名を設定
        ListAdapter adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1, items) {
            class ViewHolder {
                TextView label;
            }
            @Override
            public int getViewTypeCount() {
                // Row 0 uses a two-line layout and the others use one line, so two view types keep
                // the list from recycling one kind of row as the other.
                return 2;
            }
            @Override
            public int getItemViewType(int position) {
                return (position == 0) ? 0 : 1;
            }
            @Override
            public View getView(final int index, View convertView, final ViewGroup parent) {
                View view = null;
                ViewHolder holder;

                if (convertView == null) {
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    holder = new ViewHolder();
                    if (index == 0) {
                        view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                        TextView summaryView = (TextView)view.findViewById(android.R.id.text2);
                        summaryView.setText(R.string.items_touch_already_user);
                        summaryView.setTextColor(Color.rgb(0x80, 0x80, 0x80));
                    } else {
                        view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        // The nickname row is disabled when the store allows no nickname;
                        // onItemSelected checks this before opening its dialog.
                        if (index == 1) view.setEnabled(userStore.getNicknameMaxLength() > 0);
                    }
                    holder.label = (TextView)view.findViewById(android.R.id.text1);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder)view.getTag();
                    // A recycled view may come from another row, so its enabled state is
                    // recomputed: only row 1 can be disabled.
                    if (index != 0) view.setEnabled(index != 1 || userStore.getNicknameMaxLength() > 0);
                }
                // Each row shows its label, a colon, then the current value of the selected user.
                String detail = getItem(index) + ": ";
                TNTUserInformation current_user =  userStore.getUserInfos().get(selectedIndex);
                switch (index) {
                    case 0:
                        // Slots are shown numbered from 1, so index 0 appears as "1".
                        detail += selectedIndex + 1;
                        break;
                    case 1:
                        detail += (current_user.getNickname() == null)
                                ? res.getString(R.string.dummy_nickname)
                                : current_user.getNickname();
                        break;
                    case 2: {
                        Date dob = current_user.getDateOfBirth();
                        String date_str = (String) DateFormat.format("yyyy/MM/dd", dob);
                        detail += date_str;
                    }
                    break;
                    case 3:
                        detail += res.getStringArray(R.array.genders)[current_user.getGender()];
                        break;
                    case 4:
                        detail += current_user.getHeight() + res.getString(R.string.unit_cm);
                        break;
                    case 5:
                        detail += res.getStringArray(R.array.figures)[current_user.getFigure()];
                        break;
                    case 6:
                        detail += current_user.getTare() + res.getString(R.string.tare_percent);
                        break;
                    case 7:
                        detail += getAreaName(current_user.getArea());
                        break;
                }
                holder.label.setText(detail);
                return view;
            }
        };

        listView = (ListView)root.findViewById(R.id.list_user_info);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(items, parent, view, position, id));
        showUserIdDialog(items[0]);
        return root;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
