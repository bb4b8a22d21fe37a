/*
 * Dialog fragment that adds or edits a to-do. Arguments from newInstance ("id", "title" and an
 * optional "time") put it in edit mode: the title and date are prefilled, the heading changes and
 * a delete button is shown. The date field opens a DatePickerDialog, and selectedDate holds the
 * chosen day, or null for none; it becomes the item's limit on save. Save, update and delete first
 * write through CareListRepository and then tell SimpleCareListActivity, which forwards the change
 * to the list adapter.
 */
package jp.co.welrirel.android.emopar.carelist;

import app.db.CareListRepository;

import app.util.DateUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

public class CareListTodoDialog extends DialogFragment {
    /**
     * Null means no deadline. In that case neither save path calls setLimitTimestamp.
     */
    private Calendar selectedDate;
    private View removeAnchor;
    private View snackbarAnchor;

    private void deleteTodoItem(long paramLong, View paramView) {
        CareListRepository.deleteTodoItem(getActivity(), paramLong);
        Activity localActivity = getActivity();

        // The in-memory list is updated only when the host is SimpleCareListActivity. Otherwise
        // only the repository changes.
        if ((localActivity instanceof SimpleCareListActivity)) {
            ((SimpleCareListActivity) localActivity).removeTodoItem(paramLong, paramView);
        }
    }

    static CareListTodoDialog newInstance(CareListTodoItem careListTodoItem) {
        CareListTodoDialog careListTodoDialog = new CareListTodoDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("id", careListTodoItem.getId());
        bundle.putString("title", careListTodoItem.getTitle());

        // "time" is omitted when there is no deadline, so the date field starts empty and
        // selectedDate stays null.
        if (careListTodoItem.getLimitTimestamp() > 0L) {
            bundle.putLong("time", careListTodoItem.getLimitTimestamp());
        }
        careListTodoDialog.setArguments(bundle);
        return careListTodoDialog;
    }

    private void addTodo(String paramString) {
        // A new item is built with the value 1 and the type "manual". The same values are used for
        // updates in updateTodo.
        CareListTodoItem careListTodoItem = new CareListTodoItem(paramString, 1, "manual");

        if (this.selectedDate != null) {
            careListTodoItem.setLimitTimestamp(this.selectedDate.getTimeInMillis());
        }
        CareListRepository.insertTodoItem(getActivity(), careListTodoItem);
        Activity localActivity = getActivity();

        if ((localActivity instanceof SimpleCareListActivity)) {
            ((SimpleCareListActivity) localActivity).addTodoItem(careListTodoItem);
        }
    }

    private void onDateSet(EditText editText, DatePicker datePicker, int year, int month, int dayOfMonth) {
        setDateText(editText, year, month, dayOfMonth);
        this.selectedDate = Calendar.getInstance();
        // The calendar passes through DateUtils.clearTimeOfDay before the picked year, month and
        // day are set on it.
        DateUtils.clearTimeOfDay(this.selectedDate);
        this.selectedDate.set(year, month, dayOfMonth);
    }

    private void onDateCleared(EditText editText, DialogInterface dialogInterface, int paramInt) {
        this.selectedDate = null;
        setDateText(editText, -1, -1, -1);
    }

    private void showDatePicker(EditText editText, View view) {
        // The picker opens on the selected date, or on today when none is set.
        Calendar calendar = this.selectedDate;
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (datePicker, year, month, dayOfMonth) -> onDateSet(editText, datePicker, year, month, dayOfMonth), mYear, mMonth, mDay);
        // The neutral button has no listener, so it only closes the picker.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getText(2131887442), (DialogInterface.OnClickListener) null);


        // A null label means no clear button is shown when the field is empty. Otherwise the clear
        // button resets the date.
        if (editText.getText().toString().equals("")) {
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, (CharSequence) null, (DialogInterface.OnClickListener) null);

        } else {
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getText(2131887507), (dialogInterface, which) -> onDateCleared(editText, dialogInterface, which));



        }

        datePickerDialog.show();
    }

    private static void dismissDialog(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
    }

    private void confirmDelete(long paramLong, DialogInterface paramDialogInterface, int paramInt) {
        // removeAnchor is passed through unchanged. When the dialog is opened from the adapter, it
        // is null.
        deleteTodoItem(paramLong, this.removeAnchor);
        if (this.snackbarAnchor != null) {

            Snackbar localSnackbar = Snackbar.make(this.snackbarAnchor, 2131886447, 0);
            localSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), 2131099714));
            localSnackbar.show();
            return;

        }


    }

    private void saveTodo(EditText editText, long paramLong, DialogInterface paramDialogInterface, int paramInt) {
        String str = editText.getText().toString();
        // An empty title saves nothing, but the dialog still closes.
        if (str.equals("")) {
            return;
        }
        // Only a positive id updates. The -1 used when "id" is absent leads to an insert.
        if (paramLong > 0L) {
            updateTodo(str, paramLong);
        } else {
            addTodo(str);
        }

    }

    private void setDateText(EditText editText, int year, int month, int dayOfMonth) {
        // A negative year clears the field. The month is 0-based, so a month of 0 and a day of 5
        // display as "<year>/1/5".
        if (year < 0) {
            editText.setText("");
        } else {
            editText.setText(String.format(Locale.getDefault(), "%d/%d/%d", year, month + 1, dayOfMonth));
        }

    }

    private void updateTodo(String paramString, long paramLong) {
        // The existing id is the last constructor argument, so the repository update targets that
        // row.
        CareListTodoItem careListTodoItem = new CareListTodoItem(paramString, 1, "manual", -1, -1, -1, paramLong);

        if (this.selectedDate != null) {
            careListTodoItem.setLimitTimestamp(this.selectedDate.getTimeInMillis());
        }
        CareListRepository.updateTodoItem(getActivity(), careListTodoItem);
        Activity localActivity = getActivity();
        if ((localActivity instanceof SimpleCareListActivity)) {
            ((SimpleCareListActivity) localActivity).updateTodoItem(careListTodoItem);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View view = View.inflate(getActivity(), 2131558439, null);

        EditText titleText = view.findViewById(R.id.todo_title);
        EditText dateText = view.findViewById(R.id.todo_date);
        // The default heading is for adding. It changes to the edit heading only when a title
        // argument is present.
        String str = "To Do を追加";
        Bundle arguments = this.getArguments();

        if (arguments != null) {

            if (arguments.containsKey("title")) {
                titleText.setText(arguments.getString("title"));
                str = "To Do を編集";
            }


            if (arguments.containsKey("time")) {
                long l = arguments.getLong("time");
                this.selectedDate = Calendar.getInstance();
                this.selectedDate.setTimeInMillis(l);
                setDateText(dateText,
                        this.selectedDate.get(Calendar.YEAR),

                        this.selectedDate.get(Calendar.MONTH),

                        this.selectedDate.get(Calendar.DAY_OF_MONTH));
            }


        }


        dateText.setOnClickListener(clickedView -> showDatePicker(dateText, clickedView));



        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(str);
        builder.setView(view);
        builder.setNeutralButton(getText(2131887442), (dialogInterface, which) -> dismissDialog(dialogInterface, which));



        long todoId = -1;
        // The delete button exists only in edit mode. delId and saveId are effectively-final
        // copies that the lambdas can capture.
        if ((arguments != null) && arguments.containsKey("id")) {
            todoId = arguments.getLong("id");
            long delId = todoId;
            builder.setNegativeButton(getText(2131887507), (dialogInterface, which) -> confirmDelete(delId, dialogInterface, which));



        }
        long saveId = todoId;
        builder.setPositiveButton(getText(2131887723), (dialogInterface, which) -> saveTodo(titleText, saveId, dialogInterface, which));



        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Lets the dialog appear over the lock screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        return dialog;
    }

    public void setSnackbarAnchor(View paramView) {
        this.snackbarAnchor = paramView;
    }

    public void setRemoveAnchor(View paramView) {
        this.removeAnchor = paramView;
    }
}
