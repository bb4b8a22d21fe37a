/*
 * Framework dialog fragment that tells the user a character is not installed and offers its Play
 * Store page. newInstance stores the package and character names as arguments. onCreateDialog
 * reads them back and shows the character name in the message. The positive button opens the store
 * URL for the package, and the negative button only dismisses.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 指定したアプリのストアページへ誘導するダイアログフラグメント
 */
public class StoreLinkDialogFragment extends DialogFragment {

    /**
     *  指定したパッケージ名のアプリのストアページを開く
     * @param called_package アプリのパッケージ名
     * @param dialog ダイアログ
     * @param which ボタンID (DialogInterface.BUTTON_POSITIVE や DialogInterface.BUTTON_NEGATIVE)
     */
    private void openStore(String called_package, DialogInterface dialog, int which) {
        String da_url = "https://play.google.com/store/apps/details?id=";

        // The package name is appended to the fixed details URL without encoding.
        Uri uri = Uri.parse(da_url + called_package);  //uri にはGoogle Play のアプリページのURLを入れておく
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // No NEW_TASK flag is added, so the store view starts from this activity.
        startActivity(i);
    }

    /**
     * ダイアログを何もせずに閉じる
     *
     * @param dialog  ダイアログ
     * @param which ボタンID (DialogInterface.BUTTON_POSITIVE や DialogInterface.BUTTON_NEGATIVE)
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        // The signature matches DialogInterface.OnClickListener so the method can be passed as a
        // method reference.
        dialog.dismiss();
    }

    public static StoreLinkDialogFragment newInstance(String keyPackageName, String keyCharacterName) {
        StoreLinkDialogFragment dialogFragment = new StoreLinkDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("keyPackageName", keyPackageName);
        bundle.putString("keyCharacterName", keyCharacterName);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Expects the arguments set by newInstance; a missing key falls back to the given default.
        final String keyPackageName = bundle.getString("keyPackageName", "");
        final String keyCharacterName = bundle.getString("keyCharacterName", "");

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_character_setting)
                .setMessage(getString(R.string.dialog_message_character_not_installed, keyCharacterName))
                .setPositiveButton(R.string.dialog_button_store_link, (dialog1, which) -> openStore(keyPackageName, dialog1, which))
                .setNegativeButton(R.string.dialog_button_cancel_link, StoreLinkDialogFragment::dismissDialog)
                .create();
        return dialog;
    }
}
