/*
 * Shows the user's characters in a list loaded in the background and lets them act on one through
 * a menu dialog. onCreate sends the user to EmoparSettingActivity when the policy-agreement
 * preference is unset. Otherwise it builds the RecyclerView and calls startLoading, which shows a
 * non-cancelable loading dialog and starts a loader. onLoadFinished stores the returned
 * CharacterStore in charManager, and refreshCharacterList splits its scenarios into light and
 * regular lists for a new adapter. The menu callbacks rename, uninstall or open a link for a
 * character, and onPause saves the selected character through a second loader unless an external
 * screen was just launched.
 */
package jp.co.welrirel.android.emopar.preference;

import app.character.CharacterFormatException;
import app.character.ScenarioConfig;
import app.device.AppThemeKt;
import app.settings.BaseActivity;
import app.settings.CharacterSetLoader;
import app.util.DebugLog;
import indicator.ScrollIndicatorHelper;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingSelectCharacterActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<CharacterStore>, CharacterMenuDialog.CharacterMenuListener,
        CharacterNameDialogFragment.OnNameEnteredListener {

    private final static String TAG = "SettingSelectCharacterActivity";
    
    private final static String LOADING_DIALOG_TAG = "LOADING_DIALOG";
    /**
     * Loader IDs are kept distinct so LoaderManager tracks the list loader and the save loader
     * separately.
     */
    private final static int CHARACTER_LOADER = 100;
    private final static int CHARA_INFO_SAVE_LOADER = 200;
    /**
     * Matched in onActivityResult to pick out the name edited in BaseActivity.
     */
    private final static int REQUEST_CODE_BASE_ACTIVITY = 300;

    /**
     * Null until onLoadFinished runs; refreshCharacterList returns early while it is null, and the
     * menu callbacks read it to look characters up by id.
     */
    private CharacterStore charManager;
    /**
     * Replaced on every refreshCharacterList; onPause, onKeyUp and onNameEntered read its selected
     * character.
     */
    private CharacterSelectionAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set only after the browser or uninstall screen starts; onPause then skips saving the
     * selection, and onResume rebuilds the list once and clears it.
     */
    private boolean returnedFromExternal = false; // 外部 Activity を起動した時のフラグ

    /**
     * Registered in onResume and unregistered in onPause, so updates broadcast while paused do not
     * rebuild the list.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent){
            refreshCharacterList();
        }
    };     

    /**
     * Looks each tag up in the support fragment manager and dismisses what it finds; tags with no
     * fragment are skipped.
     */
    private void dismissDialogs() {
        List<String> dialogTags = Arrays.asList(LOADING_DIALOG_TAG,
                                                "CHARACTER_SETTING_DIALOG",
                                                "CHARACTER_NAME_INPUT_DIALOG");
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (String tag : dialogTags) {
            DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * The flag is set only after startActivity returns, so when no browser can handle the intent
     * the toast is shown and the flag stays false.
     */
    private void openCharacterWebPage(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://chara-site.example/chara/all/"));
            startActivity(intent);
            returnedFromExternal = true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SettingSelectCharacterActivity.this,
                    R.string.can_not_use_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSettingDialog(ScenarioConfig targetCharaInfo) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Checking the tag first keeps repeated taps from stacking a second menu dialog.
        if (fragmentManager.findFragmentByTag("CHARACTER_SETTING_DIALOG") == null) {
            CharacterMenuDialog dg = CharacterMenuDialog.newInstance(targetCharaInfo);
            dg.show(fragmentManager, "CHARACTER_SETTING_DIALOG");
        }
    }

    /**
     * Clears leftover dialogs so only one loading dialog exists, then starts CHARACTER_LOADER;
     * initLoader reuses an existing loader with that id, so onLoadFinished can arrive with data
     * already loaded.
     */
    private void startLoading() {
        dismissDialogs();

        FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment dg = new LoadingDialogFragment();
        dg.show(fragmentManager, LOADING_DIALOG_TAG);

        LoaderManager.getInstance(this).initLoader(CHARACTER_LOADER, null, this);
    }

    /**
     * Each scenario goes to the light list when isLight() is true and to the regular list
     * otherwise, and the one whose getName() equals getCurrentPackage() becomes the current entry.
     * For example, scenarios A (light) and B with current package "B" give light=[A], regular=[B],
     * current=B.
     */
    private void refreshCharacterList() {
        if (charManager == null) {
            DebugLog.debugLog(TAG, "mCharManager is null");
            return ;
        }

        String initCharaId = charManager.getCurrentPackage();

        List<ScenarioConfig> scenarioConfigList = charManager.getScenarioList();
        List<ScenarioConfig> usingLightScenarioList = new ArrayList<ScenarioConfig>();
        List<ScenarioConfig> usingCharaInfoList = new ArrayList<ScenarioConfig>();
        ScenarioConfig currentCharaInfo = null;

        // With no initial character ID the lists are still filled, but no entry is current.
        for (int i = 0; i < scenarioConfigList.size(); i++) {
            ScenarioConfig info = scenarioConfigList.get(i);

            if (info.isLight()) {
                usingLightScenarioList.add(info);
            } else {
                usingCharaInfoList.add(info);
            }

            if (initCharaId != null && initCharaId.equals(info.getName())) {
                currentCharaInfo = info;
            }
        }
        
        // A new adapter is built on every call, so selection state held by the previous adapter is
        // dropped.
        adapter = new CharacterSelectionAdapter(this, usingLightScenarioList, usingCharaInfoList, currentCharaInfo, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Rows get no click listener; only a row's settings action opens the menu dialog for that
        // character.
        adapter.setClickListener(null);
        adapter.setSettingListener(characterInfo -> showSettingDialog(characterInfo));
    }

    // Section: Loader
    
    @Override
    public Loader<CharacterStore> onCreateLoader(int id, Bundle args) {
        // Ignores id and args; this callback object is only used to start CHARACTER_LOADER, while
        // the save loader has its own callbacks in onPause.
        return new CharacterLoader(getApplicationContext(), null);
    }

    @Override
    public void onLoadFinished(Loader<CharacterStore> loader, CharacterStore manager) {
        DebugLog.debugLog(TAG, "onLoadFinished");
        charManager = manager;

        // dialog を閉じる
        LoadingDialogFragment loadingDialog = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
        if (loadingDialog != null) {
            // The state-loss variant is used because a load can finish after onSaveInstanceState,
            // where a plain dismiss would throw.
            loadingDialog.dismissAllowingStateLoss();
        }

        // By this point charManager is set, so the list is built rather than skipped.
        refreshCharacterList();
    }

    @Override
    public void onLoaderReset(Loader<CharacterStore> loader) {
    }

    // Section: Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The edition decides below whether the web page button is hidden and whether the window's
        // scroll indicator is configured.
        boolean isNfp = EditionUtility.isNfpEdition(getApplicationContext());
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isPolicyAgreement = pref.getBoolean(
                "preference_acceptable_policy_agreement", false);
        // Without agreement the activity hands over to EmoparSettingActivity and returns before
        // any layout or field is set up; the later lifecycle methods then see a null adapter.
        if (!isPolicyAgreement) {
            Intent intent = new Intent();
            intent.setClass(this,EmoparSettingActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        
        setContentView(R.layout.select_character);
        
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

        recyclerView = (RecyclerView) findViewById(R.id.character_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);        

        Button characterWebPageButton = (Button) findViewById(R.id.character_web_page);

        // On this edition the button is hidden, but its click listener is still attached below.
        if (isNfp) {
            characterWebPageButton.setVisibility(View.GONE);
            
            ScrollIndicatorHelper indicatorHelper = ScrollIndicatorHelper.from(getWindow());
            indicatorHelper.setText(2, 2131887596);
            indicatorHelper.setEnabled(1, false);
            indicatorHelper.apply();
        } else {
            // ボタンのアイコンを白色にする
            for (Drawable drawable : characterWebPageButton.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        
        characterWebPageButton.setOnClickListener(v -> openCharacterWebPage(v));

        // Loading starts last because onLoadFinished calls refreshCharacterList, which needs
        // recyclerView to exist.
        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes any tracked dialogs still showing when the activity is destroyed.
        dismissDialogs();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (EditionUtility.isNfpEdition(getApplicationContext())) {
            if (keyCode == KeyEvent.KEYCODE_F2) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                
                if (adapter != null && adapter.getItemCount() > 0) {
                    ScenarioConfig selectedCharaInfo = adapter.getSelectedCharacter();
                    if (fragmentManager.findFragmentByTag("CHARACTER_SETTING_DIALOG") == null) {
                        CharacterMenuDialog dialog = CharacterMenuDialog.newInstance(selectedCharaInfo);
                        dialog.show(fragmentManager, "CHARACTER_SETTING_DIALOG");
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up button closes this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregistering comes before the early returns, so every pause balances the registration
        // made in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateReceiver);
        
        // On the pause caused by launching an external screen the selection is not saved; onResume
        // clears the flag afterwards.
        if (returnedFromExternal) {
            return;
        }
        // 0件なら初期キャラIDを更新させない
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        
        // 保存するキャラクターのIDを確保する
        final String characterName = adapter.getSelectedCharacter().getName();
        
        // restartLoader discards any earlier save loader with this id and starts a new
        // CharacterSetLoader for this name; onLoadFinished destroys it once it is done.
        LoaderManager
        .getInstance(this)
        .restartLoader(CHARA_INFO_SAVE_LOADER, null, new LoaderManager.LoaderCallbacks<Void>() {

            @Override
            public Loader<Void> onCreateLoader(int id, Bundle args) {
                return new CharacterSetLoader(getApplicationContext(), characterName);
            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void data) {
                LoaderManager.getInstance(SettingSelectCharacterActivity.this).destroyLoader(CHARA_INFO_SAVE_LOADER);
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {
            }
        } );
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The receiver is only active between onResume and onPause.
        IntentFilter filter = new IntentFilter("jp.co.welrirel.android.emopar.brain.character.ACTION_CHARA_UPDATE");        
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateReceiver,filter);
        
        // Rebuilds the list once after returning from the browser or the uninstall screen, then
        // clears the flag so the next onPause saves again.
        if (returnedFromExternal) {
            refreshCharacterList();
            returnedFromExternal = false;
        }
    }
    
    // Section: CharacterMenuListener
    
    @Override
    public void onFirstAction(String id) {
        Fragment fragment =  getFragmentManager().findFragmentByTag("CHARACTER_NAME_INPUT_DIALOG");
        if (fragment != null) {
            return ;
        }
        
        ScenarioConfig characterInfo = charManager.getCharacterInfo(id);
        if (characterInfo == null) {
            return ;
        }
        
        if (EditionUtility.isNfpEdition(getApplicationContext())) {
            Intent intent = new Intent(this,BaseActivity.class);
            intent.putExtra("text", characterInfo.getPair().getFirst());
            intent.putExtra("id", characterInfo.getName());
            
            intent.putExtra("title", getString(R.string.nickname_setting));
            intent.putExtra("maxlength", 16);
            startActivityForResult(intent,REQUEST_CODE_BASE_ACTIVITY);
        } else {
            CharacterNameDialogFragment.newInstance(R.string.chara_set_name_menu,
                                                      R.string.chara_set_name_summary,
                                                      characterInfo.getName(),
                                                      characterInfo.getPair().getFirst()).show(getFragmentManager(),
                                                                                  "CHARACTER_NAME_INPUT_DIALOG");
        }
    }

    @Override
    public void onSecondAction(String id) {
        ScenarioConfig characterInfo = charManager.getCharacterInfo(id);
        if (characterInfo == null) {
            return ;
        }
        
        String characterPackage = characterInfo.getSecondaryName();
        if (characterPackage == null) {
            return ;
        }
        
        Uri packageUri = Uri.fromParts("package", characterPackage, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        try {
            startActivity(intent);
            returnedFromExternal = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onThirdAction(String id) {
        ScenarioConfig characterInfo = charManager.getCharacterInfo(id);
        if (characterInfo == null) {
            return ;
        }
        
        String appUrl = characterInfo.getLabel();
        if (appUrl == null) {
            return ;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Section: OnNameEnteredListener
    
    @Override
    public void onNameEntered(String id, String text) {
        try {
            charManager.setCurrentCharacter(id, text);
        } catch (CharacterFormatException e) {
            e.printStackTrace();
        }

        List<ScenarioConfig> scenarioConfigList = charManager.getScenarioList();
        List<ScenarioConfig> usingLightScenarioList = new ArrayList<ScenarioConfig>();
        List<ScenarioConfig> usingCharaInfoList = new ArrayList<ScenarioConfig>();

        for (int i = 0; i < scenarioConfigList.size(); i++) {
            ScenarioConfig info = scenarioConfigList.get(i);

            if (info.isLight()) {
                usingLightScenarioList.add(info);
            } else {
                usingCharaInfoList.add(info);
            }
        }

        adapter.updateCharacters(usingLightScenarioList, usingCharaInfoList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled results are dropped before the request code is checked.
        if (resultCode != RESULT_OK) {
            return ;
        }
        
        if (requestCode == REQUEST_CODE_BASE_ACTIVITY) {
            String id = data.getStringExtra("id");
            String text = data.getStringExtra("text");
            // Both extras must be present; if either is missing, the result is ignored.
            if (id != null && text != null) {
                onNameEntered(id, text);
            }
        }
    }
    
    
    /**
     * ローディングダイアログ
     */
    public static class LoadingDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // 進捗ダイアログの表示
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.chara_loading));
            // Made non-cancelable on the fragment, so back presses and outside taps cannot close
            // it; it is dismissed in onLoadFinished or by dismissDialogs.
            setCancelable(false);
            return progressDialog;
        }

    }
}
