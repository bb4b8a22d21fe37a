/*
 * Asks for a backup password in a non-cancelable dialog and reports the outcome to the caller
 * through setResult. onCreate returns RESULT -7 when no file path is given, forces SD mode for SD
 * restores, and shows PasswordDialogFragment only if none is already attached. The fragment sets
 * up the field and texts for its input mode, enables OK only while text is present, and checks the
 * password through BackupHelper. Success returns KEY_PASSWORD with RESULT_OK. Code -8 reopens the
 * dialog with an error toast, and other codes or Cancel finish with RESULT_CANCELED and the code.
 * The link reopens the dialog in another mode.
 */
package jp.co.welrirel.android.emopar.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.device.MaterialDialogs;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import jp.co.welrirel.android.emopar.backup.BackupHelper;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;

/**
 * バックアップファイルのパスワード入力画面
 *
 */
public class SettingPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String backupFilePath = getIntent().getStringExtra("KEY_FILENAME");
        String backupType = getIntent().getStringExtra("TYPE");
        // Without a file there is nothing to check, so the caller gets RESULT_CANCELED with RESULT
        // -7.
        if (backupFilePath == null) {
            Intent intent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putInt("RESULT", -7);
            intent.putExtras(mBundle);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        String from = getIntent().getStringExtra("KEY_FROM");
        String type = getIntent().getStringExtra("INPUT");

        // An SD restore overrides both the TYPE and INPUT extras.
        if ("FROM_SDRESTORE".equals(from)){
            backupType = BackupStateManager.BackupType.SD.toString();
            type = "FROM_SDRESTORE";
        }

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager restores the dialog itself; this check keeps a
        // second one from stacking on top.
        Fragment tag = manager.findFragmentByTag("DIALOG_TAG");
        if (null == tag) {
            PasswordDialogFragment newFragment = PasswordDialogFragment.newInstance(backupFilePath, backupType, type);
            // Back presses and outside taps do not close it; only the buttons end the flow.
            newFragment.setCancelable(false);
            newFragment.show(manager, "DIALOG_TAG");
        }
    }

    public static class PasswordDialogFragment extends DialogFragment {
        /**
         * Values are kept in arguments so they survive recreation; the parameter named from is
         * stored under "input".
         */
        private static PasswordDialogFragment newInstance(String backupFilePath, String type, String from) {
            PasswordDialogFragment dialog = new PasswordDialogFragment();
            Bundle args = new Bundle();
            args.putString("backupFile", backupFilePath);
            args.putString("type", type);
            args.putString("input", from);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Set in onStart; it stays null until then, which the text watcher checks.
         */
        Button positiveButton;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Bundle args = getArguments();
            final String backupFile = args.getString("backupFile");
            final String type = args.getString("type");
            final String input = args.getString("input");
            if (null == backupFile) {
                throw new IllegalStateException("backup file's name should not be null.");
            }

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(2131558780, null);
            TextView title = (TextView)dialogLayout.findViewById(2131362889);
            final EditText password = (EditText)dialogLayout.findViewById(2131362888);
            TextView forgotPassword = (TextView)dialogLayout.findViewById(2131362890);
            int titleRes = 2131887658;
            final String forgotString;
            final String errorMessage;
            int mAlertTitle = 0;
            final String sdInput = "FROM_SDRESTORE";
            final String googleInput = "google";
            // リンク押下時に開き直す入力種別
            final String otherInput;

            // Three modes. SD keeps the SD mode when the link is used. "google" switches to
            // "phone". Anything else, null included, uses a phone keypad, hides the link and
            // switches to "google"; for example, null leads to the else branch with otherInput
            // "google".
            if (sdInput.equals(input)){
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                password.setHint(2131887060);
                forgotString = getString(2131887657);
                forgotPassword.setVisibility(View.VISIBLE);
                errorMessage = getString(2131887659);
                mAlertTitle = 2131887665;
                otherInput = sdInput;
            } else if (googleInput.equals(input)){
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                password.setHint(2131887060);
                forgotString = getString(2131887657);
                forgotPassword.setVisibility(View.VISIBLE);
                errorMessage = getString(2131887659);
                mAlertTitle = 2131887660;
                otherInput = "phone";
            } else {
                password.setInputType(InputType.TYPE_CLASS_PHONE);
                forgotString = getString(2131887656);
                forgotPassword.setVisibility(View.GONE);
                errorMessage = getString(2131887663);
                mAlertTitle = 2131887666;
                titleRes = 2131887662;
                otherInput = googleInput;
            }

            title.setText(titleRes);
            forgotPassword.setText(forgotString);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps this dialog for a new one in the other input mode, with the same file
                    // and type.
                    reopen(backupFile, type, otherInput);
                }

            });

            // ダイアログを作成、必要な要素をセット
            MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(), mAlertTitle);
            builder.setView(dialogLayout);

            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //@Overrideメソッドは無処理
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 0文字 -> ボタンdisable、0文字以外 -> ボタンenable
                    if (positiveButton == null) {
                        return;
                    }
                    // Keeps OK enabled only while the field has text; its color follows the state.
                    if (s.length() != 0) {
                        positiveButton.setEnabled(true);
                        positiveButton.setTextColor(getContext().getResources().getColor(2131100340, getContext().getTheme()));
                    } else {
                        positiveButton.setEnabled(false);
                        positiveButton.setTextColor(getContext().getResources().getColor(2131099830, getContext().getTheme()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Override method, doing nothing.
                }
            });

            // OK/Cancel ボタンを作成
            builder.setPositiveButton(2131887664, (dialog, which) -> {
                String inputText = password.getText().toString();
                // An AlertDialog button always closes the dialog, so empty input reopens it in the
                // same mode.
                if (inputText.isEmpty()) {
                    reopen(backupFile, type, input);
                } else {
                    int checkResult;
                    // SD backups are checked with validateSdCard and all others with
                    // validateBackupFile; both return an int code.
                    if (BackupStateManager.BackupType.SD.toString().equals(type)) {
                        checkResult = BackupHelper.validateSdCard(getActivity(), inputText, backupFile);
                    } else {
                        checkResult = BackupHelper.validateBackupFile(getActivity(), inputText, backupFile);
                    }
                    switch (checkResult) {
                        case 1:
                            // パスワード認証完了、パスワードを戻す。
                            Intent intent = new Intent();
                            Bundle mBundle = new Bundle();
                            mBundle.putString("KEY_PASSWORD", inputText);
                            intent.putExtras(mBundle);
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS; the keyboard is hidden
                            // before the activity finishes.
                            inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 2);
                            Activity activity = getActivity();
                            activity.setResult(RESULT_OK, intent);
                            activity.finish();
                            break;
                        case -8:
                            // The same mode is reopened so the user can retry, with the mode's own
                            // error message.
                            reopen(backupFile, type, input);
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            // Any other code goes back to the caller as RESULT with
                            // RESULT_CANCELED.
                            finishWithResult(checkResult);
                            break;
                    }
                }
            });

            // Cancel ends the flow with RESULT -1.
            builder.setNegativeButton(2131887661, (dialog, which) -> finishWithResult(-1));

            return builder.create();
        }

        private void reopen(final String backupFile, final String type, final String input) {
            // The replacement uses the same tag, so onCreate's lookup still finds a dialog after
            // recreation; cancelability is carried over.
            dismiss();
            PasswordDialogFragment restoringDialog = PasswordDialogFragment.newInstance(backupFile, type, input);
            restoringDialog.setCancelable(isCancelable());
            restoringDialog.show(getParentFragmentManager(), getTag());
        }

        private void finishWithResult(int result) {
            Intent intent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putInt("RESULT", result);
            intent.putExtras(mBundle);
            Activity activity = getActivity();
            // Every result except success is sent as RESULT_CANCELED, with the code in the RESULT
            // extra.
            activity.setResult(RESULT_CANCELED, intent);
            activity.finish();
        }

        @Override
        public void onStart() {
            super.onStart();
            // okボタンの初期状態無効化
            AlertDialog dialog =(AlertDialog) getDialog();
            if (dialog != null) {
                positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getContext().getResources().getColor(2131099830, getContext().getTheme()));
                positiveButton.setEnabled(false);
            }

        }
    }
}
