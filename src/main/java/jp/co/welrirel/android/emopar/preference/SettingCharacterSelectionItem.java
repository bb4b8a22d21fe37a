/*
 * Draws one selectable character row. The constructor inflates a layout into this LinearLayout and
 * exposes its child views as public fields. Checkable is implemented by delegating to the radio
 * button, so a list's checked state drives the button. bindCharacter fills the thumbnail and texts
 * from a ScenarioConfig. Light configs show only the base path and hide the description, separator
 * and info icon.
 */
package jp.co.welrirel.android.emopar.preference;

import app.util.DebugLog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.character.ScenarioConfig;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

public class SettingCharacterSelectionItem extends LinearLayout implements Checkable {

    public final LinearLayout container;
    public final RadioButton radioButton;
    public final ImageView thumbnail;
    public final TextView nameText;

    public final TextView descriptionText;
    public final View separator;
    public final ImageView infoIcon;

    public SettingCharacterSelectionItem(Context context, AttributeSet attrs) {
        // This two-argument form is the one used when the row is inflated from XML; it passes a
        // defStyle of 0.
        this(context, attrs, 0);
    }

    //　コンストラクタ
    public SettingCharacterSelectionItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //　選択項目構築
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this row and can be found
        // by id below.
        inflater.inflate(R.layout.settings_character_contents, this, true);

        // ビューアイテムの取得しプロパティにセット
        container = (LinearLayout) findViewById(R.id.character_container);
        radioButton = (RadioButton) findViewById(R.id.character_radio);
        thumbnail = (ImageView) findViewById(R.id.character_icon);
        nameText = (TextView) findViewById(R.id.character_text_title);
        descriptionText = (TextView) findViewById(R.id.character_text_description);
        separator = findViewById(R.id.character_separator);
        infoIcon = (ImageView) findViewById(R.id.character_info);
    }

    /**
     * 選択されているか
     * @return 選択されていればtrue
     */
    public boolean isChecked() {
        // A layout without the radio id leaves the field null; the row then reads as unchecked,
        // and the setters do nothing.
        return radioButton != null && radioButton.isChecked();
    }

    /**
     * 選択状態入力
     * @param isChecked 選択状態
     */
    public void setChecked(boolean isChecked) {
        if (radioButton != null) {
            radioButton.setChecked(isChecked);
        }
    }

    /**
     * 選択状態反転
     */
    public void toggle() {
        if (radioButton != null) {
            radioButton.toggle();
        }
    }

    public void bindCharacter(ScenarioConfig scenarioConf) {
        CharacterStore characterStore = CharacterRepositoryProvider.getInstance(getContext());

        // The path is the app data directory, "/", the store's character name, then the default
        // audio file name. For example, "/d", "c" and "a.png" give "/d/ca.png". createFromPath
        // returns null when the file cannot be decoded, and a null background leaves the thumbnail
        // empty.
        Drawable d = Drawable.createFromPath(getContext().getApplicationInfo().dataDir + "/" + characterStore.getCharacterName(scenarioConf.getName()) + scenarioConf.getDefaultAudio().getName());

        thumbnail.setBackground(d);

        // Visibility is set in both branches so that a row reused for another config shows the
        // right views.
        if (scenarioConf.isLight()) {
            nameText.setText(scenarioConf.getBasePath());

            descriptionText.setVisibility(GONE);
            separator.setVisibility(GONE);
            infoIcon.setVisibility(GONE);
        } else {
            descriptionText.setVisibility(VISIBLE);
            separator.setVisibility(VISIBLE);
            infoIcon.setVisibility(VISIBLE);

            // Non-light configs show the pair's first value as the name and the base path as the
            // description.
            String name = scenarioConf.getPair().getFirst();
            DebugLog.debugLog("SettingCharacterSelectionItem", "name:" + name);
            nameText.setText(name);
            descriptionText.setText(scenarioConf.getBasePath());
        }
    }
}
