/*
 * Shows the consent-controlled topic checkboxes for one group, chosen by the int resource id in
 * the Intent's "title" extra. The activity finishes at once when that extra is missing, picks an
 * edition-specific title for key_set_s, and places a TopicsPreferenceFragment in the content view.
 * Menu items check or uncheck all boxes, or open the TV area or genre screens. The fragment builds
 * one CheckBoxPreference per ConsentItem in the group, and where consent is incomplete it
 * intercepts clicks to show a re-consent dialog. Positive re-consent agrees to everything and
 * checks the clicked box.
 */
package jp.co.welrirel.android.emopar.preference;

import app.consent.ConsentItem;
import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;
import app.device.PedometerTopics;
import app.dialog2.PolicyNoticeDialogFragment;
import app.util.DebugLog;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * トピックスの設定画面。
 * Intent の "title" で指定されたトピックス ID の設定項目をフラグメントで表示する。
 */
public class SettingTopicsActivity extends AppCompatActivity {

    /**
     * Kept so the menu actions can call setAllChecked on it.
     */
    private TopicsPreferenceFragment topicsFragment;
    /**
     * The group's resource id; it is also passed to the fragment and compared with key_set_t to
     * add the area menu item.
     */
    private int topicsTitleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 marks a missing extra, and any negative id ends the activity before a fragment is
        // created.
        topicsTitleId = intent.getIntExtra("title", -1);
        if (topicsTitleId < 0) {
            DebugLog.logError("SettingTopicsActivity", "Invalid topics ID, this activity finished");
            finish();
            return;
        }

        // タイトルの指定
        int resId = topicsTitleId;
        // Only key_set_s gets a title that depends on the edition; for example, on a non-NFP build
        // it shows key_set_s_phone, while other ids are used as the title directly.
        if (resId == R.string.key_set_s) {
            if (!EditionUtility.isNfpEdition(getApplicationContext())) {
                resId = R.string.key_set_s_phone;
            } else {
                resId = R.string.key_set_s_nfp;
            }
        }

        setTitle(getString(resId));

        topicsFragment = TopicsPreferenceFragment.newInstance(topicsTitleId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replacing android.R.id.content puts the fragment directly into the window's content
        // area, so no layout is inflated.
        fragmentManager.beginTransaction().replace(android.R.id.content, topicsFragment).commit();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The select-all and cancel-all menu is only added outside the NFP edition.
        if (!EditionUtility.isNfpEdition(getApplicationContext())) {
            // メニューの追加
            getMenuInflater().inflate(R.menu.topics_settings, menu);
        }
        // メニューの追加
        if (topicsTitleId == R.string.key_set_t) {
            // Item id 2 is matched in onOptionsItemSelected to open the TV area screen.
            MenuItem item = menu.add(0, 2, 2, getString(R.string.tv_area_set_menu));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is the default return value; every case handled below replaces it
        // with true.
        boolean ret = super.onOptionsItemSelected(item);
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_topics_all_select:
                topicsFragment.setAllChecked(true);
                ret = true;
                break;
            case R.id.menu_topics_all_cancel:
                topicsFragment.setAllChecked(false);
                ret = true;
                break;
            case 2:
                // エリアの設定
                intent = new Intent(getApplication(), SettingTopicsTVArea.class);
                startActivity(intent);
                ret = true;
                break;
            case 3:
                // ジャンルの設定
                intent = new Intent(getApplication(), SettingTopicsTVGenre.class);
                startActivity(intent);
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * トピックスの設定項目を動的に生成して表示する
     */
    public static class TopicsPreferenceFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceClickListener, PolicyNoticeDialogFragment.PolicyNoticeListener {

        /**
         * Holds every checkbox built in onCreatePreferences, in build order, for setAllChecked to
         * walk.
         */
        private List<CheckBoxPreference> checkBoxPreferences;

        public TopicsPreferenceFragment() {
            super();
            checkBoxPreferences = new ArrayList<CheckBoxPreference>();
        }

        /**
         * Reads the id that newInstance stored; returns -1 when it is absent, which
         * onCreatePreferences rejects.
         */
        private int getChildResId() {
            return getArguments().getInt("childResId", -1);
        }

        /**
         * The id travels in the arguments bundle, so it is still there when the framework
         * re-creates the fragment.
         */
        public static TopicsPreferenceFragment newInstance(int childResId) {
            TopicsPreferenceFragment fragment = new TopicsPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("childResId", childResId);
            fragment.setArguments(args);
            return fragment;
        }

        // 再同意結果(action 引数は Preference のキー)
        @Override
        public void onPositiveResult(DialogInterface dialog, String action) {
            // Records agreement to all consents, then checks the box whose key matches action; a
            // missing or non-checkbox preference is left alone.
            ConsentPreferenceManager.getInstance(getActivity()).agreeAll();

            // トピックスのチェックボックスをONにさせる
            Preference preference = findPreference(action);
            if (preference != null && preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setChecked(true);
            }
        }

        // 再同意の結果(action 引数は Preference のキー)
        @Override
        public void onNegativeResult(DialogInterface dialog, String action) {
        }

        @Override
        public void onCreatePreferences(Bundle provider, String key) {
            // Preferenceを動的に生成

            // Fragment生成時にbundleからcategoryIdを取得
            int categoryId = getChildResId();

            // Idが不正
            if (categoryId < 0) {
                // getChildResId yields -1 when the arguments lack the id, so a missing or negative
                // id throws here before any screen is built.
                throw new IllegalStateException();
            }

            // デフォルトの SharedPreferences を取得
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // このFragmentのPreferenceScreen
            PreferenceScreen child = getPreferenceManager().createPreferenceScreen(getActivity());
            child.setTitle(categoryId);

            // ルートに設定する
            setPreferenceScreen(child);

            ConsentPreferenceManager manager = ConsentPreferenceManager.getInstance(getActivity());

            // Each ConsentPreference in the group contributes its items, and each item becomes one
            // checkbox whose key, title, checked state and optional summary come from that item.
            List<ConsentPreference> groupList = manager.getPreferencesInGroup(categoryId);
            for (ConsentPreference consentPreference : groupList) {
                List<ConsentItem> itemList = consentPreference.getItems(pref);
                for (ConsentItem item : itemList) {
                    CheckBoxPreference preference = new CheckBoxPreference(
                            getActivity());
                    preference.setTitle(getString(item.getTitleResId()));
                    // キーの登録
                    preference.setKey(item.getKey());
                    preference.setChecked(item.isChecked());
                    // サマリーの登録
                    if (item.getSummaryResId() > 0) {
                        preference.setSummary(item.getSummaryResId());
                    }

                    // 再同意監視リスナーを付ける
                    if (!(consentPreference.isAgreed(pref) && consentPreference.isReagreed(pref))) {
                        // The listener is attached only when the group lacks either agreement or
                        // re-agreement; once both are present, clicks toggle the box without any
                        // consent check.
                        preference.setOnPreferenceClickListener(this);
                    }
                    child.addPreference(preference);
                    checkBoxPreferences.add(preference);
                }
            }
        }

        /**
         * Calls setChecked on each box directly; no click is simulated, so onPreferenceClick and
         * its consent check do not run.
         */
        public void setAllChecked(boolean checked) {
            for (CheckBoxPreference checkBox : checkBoxPreferences) {
                checkBox.setChecked(checked);
            }
        }

        // チェックボックス再同意監視用
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference instanceof CheckBoxPreference) {
                ConsentPreferenceManager manager = ConsentPreferenceManager.getInstance(getActivity());
                int consentCode = manager.isAgreedFor(preference.getKey());
                if (consentCode == 0) {
                    // 再同意ダイアログを表示
                    FragmentManager manager_ = getChildFragmentManager();
                    // The tag check keeps repeated clicks from opening a second dialog; if no
                    // message can be built, the dialog is skipped but the box is still unchecked.
                    if (manager_.findFragmentByTag("reConsentDialog") == null) {
                        String cnt = PolicyNoticeDialogFragment.buildPolicyMessage(getActivity());
                        if (cnt != null) {
                            PolicyNoticeDialogFragment frag = PolicyNoticeDialogFragment.newInstance(cnt);
                            frag.show(manager_, "reConsentDialog");
                        }
                    }

                    // チェックボックスをONにするのを回避する
                    ((CheckBoxPreference) preference).setChecked(false);
                }
                return true;
            }

            // CheckBoxじゃなければ、このClickイベントを消費して居ない
            return false;
        }

        @Override
        public void onPause() {
            // Only the key_set_w group listens for preference changes; onResume registers under
            // the same condition, so registration and unregistration stay paired.
            if (getChildResId() == R.string.key_set_w) {
                getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (getChildResId() == R.string.key_set_w) {
                getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to the pedometer topic starts the pedometer only when PedometerTopics
            // reports it enabled; turning it off does nothing here.
            if (key.equals("preference_topics_handsetstatus_pedometer")) {
                if (PedometerTopics.isPedometerTopicEnabled(getActivity())) {
                    PedometerTopics.startPedometer(getActivity());
                }
            }
        }
    }
}
