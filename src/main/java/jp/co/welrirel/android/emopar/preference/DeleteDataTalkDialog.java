package jp.co.welrirel.android.emopar.preference;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.ConfirmDialogFragment.DialogArgs;

// arguments of the dialog shown when deleting the data failed
class DeleteDataTalkDialog extends ConfirmDialogFragment.DialogArgs {

    final SettingDeleteDataTalk talk;

    /**
     * Construct the dialog arguments.
     *
     * @param talk the activity showing the dialog.
     */
    DeleteDataTalkDialog(SettingDeleteDataTalk talk) {
        // Negative and neutral share the close label. SettingDeleteDataTalk finishes on positive
        // or negative only.
        this.talk = talk;
        arguments.putInt(DialogArgs.messageKey, R.string.setting_delete_data_error_message);
        arguments.putInt(DialogArgs.positiveKey, android.R.string.ok);
        arguments.putInt(DialogArgs.negativeKey, R.string.setting_delete_data_close);
        arguments.putInt(DialogArgs.neutralKey, R.string.setting_delete_data_close);
    }
}
