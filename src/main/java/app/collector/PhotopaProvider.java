/*
 * Photopa reports days between visits from PhotoHistoryDao for the object named in options[0],
 * provided that name appears in the comma-separated "photopaObjects" preference. PhotopaDateTaken
 * turns the stored "photopaDateTaken" time into a relative day label.
 */
package app.collector;

import android.content.Context;

import java.util.Arrays;

import app.db.PhotoHistoryDao;
import app.util.JapaneseText;
import settings.AppPreferences;

/**
 * フォトぱ変数群
 * 
 */
public class PhotopaProvider extends AbstractDataCollector {

    private Context context;

	/**
	 * コンストラクタ
	 */
	PhotopaProvider(Context context) {
        this.context = context;

		// フォトぱ変数
		addVariable(ValueType.Number, "Photopa");

        // フォトぱ変数
        addVariable(ValueType.String, "PhotopaDateTaken");
	}

	/**
	 * フォトぱ変数群の更新
	 * 
	 * @param variableName
	 *            変数名
	 */
	@Override
	void loadVariable(String variableName, String... options) {

		AppPreferences appPref = AppPreferences.getInstance();

        String[] objects = null;
        String photopaObjects = appPref.getString("photopaObjects");
        Float count = null;

		switch (variableName) {
		case "Photopa":
            // Exactly one option is required; a missing object list or any other option count
            // gives null.
            if(photopaObjects==null || options.length!=1){
                putNumber("Photopa", null, options);
                break;
            }
            // The split does no trimming, so "cat, dog" yields " dog", which does not match "dog".
            objects = photopaObjects.split(",");
            if(Arrays.asList(objects).contains(options[0])) {
                count = Float.valueOf(PhotoHistoryDao.getDaysBetweenVisits(this.context, options[0]));
            }
            // count stays null when the option is not in the list, so an unknown object reports
            // null.
            putNumber("Photopa", count, options);
            break;
        case "PhotopaDateTaken":
            long dateTaken = appPref.getLong("photopaDateTaken");
            putString(variableName, JapaneseText.relativeDayLabel(dateTaken));
            break;
		}

	}
}
