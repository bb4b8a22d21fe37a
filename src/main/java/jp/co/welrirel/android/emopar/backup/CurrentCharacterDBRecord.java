/*
 * Backup record that captures the current character package from CharacterRepositoryProvider and,
 * on restore, turns notification back on for it. It yields at most one record: getRecordCount and
 * getRecords both give none when no current package is set.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.character.CharacterFormatException;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup record holding the id of the current character.
 */
public class CurrentCharacterDBRecord
  implements Restorable {

  private static final long serialVersionUID = -5056177018010970141L;

  final String mCharId;

  public CurrentCharacterDBRecord(final String charId) {
    mCharId = charId;
  }

  /**
   * Copy constructor; the new record refers to the same id string.
   */
  CurrentCharacterDBRecord(final CurrentCharacterDBRecord eval) {
    mCharId = eval.mCharId;
  }

  public static int getRecordCount(final Context context) {
    if (CharacterRepositoryProvider.getInstance(context).getCurrentPackage() == null) {
      return 0;
    }
    return 1;
  }

  /**
   * @param context
   * @return a list holding the current character, or an empty list
   */
  public static List<CurrentCharacterDBRecord> getRecords(final Context context) {

    final ArrayList<CurrentCharacterDBRecord> list = new ArrayList<CurrentCharacterDBRecord>();
    // getCurrentPackage is called once for the null check and again for the stored value.
    if (CharacterRepositoryProvider.getInstance(context).getCurrentPackage() != null) {
      list.add(new CurrentCharacterDBRecord(CharacterRepositoryProvider.getInstance(
          context).getCurrentPackage()));
    }
    return list;
  }

  @Override
  public void restoreToDB(final Context context) throws CharacterFormatException {
    final CharacterStore charaRepository = CharacterRepositoryProvider.getInstance(context);
    // If enabling fails with a format error, the external-character notification preference is set
    // to true and saved with apply before the exception is rethrown, so the caller still sees the
    // failure.
    try {
      charaRepository.enableNotification(mCharId);
    } catch (final CharacterFormatException e) {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      final SharedPreferences.Editor editor = sp.edit();
      editor.putBoolean("preference_external_chara_notification", true);
      editor.apply();
      throw e;
    }
  }
}
