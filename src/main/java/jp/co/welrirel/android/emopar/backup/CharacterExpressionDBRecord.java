/*
 * Turns each ScenarioConfig held by the CharacterStore into a flat record for backup, and on
 * restore makes that character the current one again. If the store rejects the id with the message
 * "Invalid CharId", the id, name and package are written to the default shared preferences first.
 * The exception is rethrown in every case.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.character.CharacterFormatException;
import app.character.ScenarioConfig;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

public class CharacterExpressionDBRecord implements Restorable {
    private static final long serialVersionUID = -5056177018010970141L;
    final String mCharId;
    final String mPackage;
    final String mVersion;
    final String mNameJa;
    final String mNameEng;
    final String mFeature;
    final String mImage;
    final String mDetail;

    final String mActive;
    final String mPreSE;
    final String mTtsPackage;
    final int mTtsSpeed;
    final int mTtsPitch;
    final String mDispEffect;
    final int mTargetVersion;
    final boolean mPreset;

    /**
     * Copies each value out of the ScenarioConfig one by one; nested getters such as getPair,
     * getDefaultAudio, getPreSound and getSource are dereferenced directly.
     */
    public CharacterExpressionDBRecord(ScenarioConfig character) {
        mCharId = character.getName();
        mPackage = character.getSecondaryName();
        mVersion = character.getTertiaryName();
        mNameJa = character.getPair().getFirst();
        mNameEng = character.getPair().getSecond();
        mFeature = character.getFolder();
        mImage = character.getDefaultAudio().getName();
        mDetail = character.getBasePath();
        mActive = character.getLabel();
        mPreSE = character.getPreSound().getName();
        mTtsPackage = character.getSource().getVoice();
        mTtsSpeed = character.getSource().getSpeed();
        mTtsPitch = character.getSource().getPitch();
        mDispEffect = character.getAssetDir();
        mTargetVersion = character.getTimeout();
        mPreset = character.isPrimary();
    }

    /**
     * Copies all 16 fields; a field added to the class must be added here and in the
     * ScenarioConfig constructor.
     */
    CharacterExpressionDBRecord(CharacterExpressionDBRecord copy) {
        mCharId = copy.mCharId;
        mPackage = copy.mPackage;
        mVersion = copy.mVersion;
        mNameJa = copy.mNameJa;
        mNameEng = copy.mNameEng;
        mFeature = copy.mFeature;
        mImage = copy.mImage;
        mDetail = copy.mDetail;

        mActive = copy.mActive;
        mPreSE = copy.mPreSE;
        mTtsPackage = copy.mTtsPackage;
        mTtsSpeed = copy.mTtsSpeed;
        mTtsPitch = copy.mTtsPitch;
        mDispEffect = copy.mDispEffect;
        mTargetVersion = copy.mTargetVersion;
        mPreset = copy.mPreset;
    }

    /**
     * The count is the size of the same scenario list that getRecords walks, so the two agree
     * while the list does not change between calls.
     */
    static public int getRecordCount(Context context) {
        CharacterStore datahelper = CharacterRepositoryProvider.getInstance(context);

        List<ScenarioConfig> charlist = datahelper.getScenarioList();

        return charlist.size();
    }

    static public List<CharacterExpressionDBRecord> getRecords(Context context) {
        List<CharacterExpressionDBRecord> result = new ArrayList<CharacterExpressionDBRecord>();
        CharacterStore datahelper = CharacterRepositoryProvider.getInstance(context);

        List<ScenarioConfig> charlist = datahelper.getScenarioList();
        for (ScenarioConfig d : charlist){
            result.add(new CharacterExpressionDBRecord(d));
        }

        return result;
    }
    @Override
    public void restoreToDB(Context context) throws CharacterFormatException {
        CharacterStore datahelper = CharacterRepositoryProvider.getInstance(context);

        try {
            // Only mCharId and mNameJa are passed to the store; the other fields are not used on
            // restore.
            datahelper.setCurrentCharacter(mCharId, mNameJa);
        }
        catch (CharacterFormatException e) {
            // The exact message text is compared, so a change in the text thrown by
            // setCurrentCharacter would skip the preference write.
            if ( e.getMessage().equals("Invalid CharId") ) {
                // 外部登録キャラクタの場合は、Preferenceにセット
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preference_external_chara_id", mCharId);
                editor.putString("preference_external_chara_name", mNameJa);
                editor.putString("preference_external_chara_package", mPackage);
                editor.apply();
            }

            // Rethrown even after the preferences are saved, so the caller still sees the
            // character as not restored.
            throw e;
        }
    }
}
