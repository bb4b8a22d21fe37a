/*
 * Registers three string and three numeric user-input variables from static key lists.
 * loadVariable reads each variable from its own preference key; BodyWeightInputType reads
 * KEY_USERINPUT_ROUTE. Body weight and body fat are published as strings, and the other three
 * values as numbers.
 */
package app.collector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import settings.AppPreferences;

/**
 * ユーザ入力情報
 */
public class UserInputProvider extends AbstractDataCollector {

    /** 文字列型変数のキー */
    private final static List stringKeys = new ArrayList();

    /** 数値型変数のキー */
    private final static List numberKeys = new ArrayList();

    static {
        stringKeys.add("UserInputBodyWeight");

        stringKeys.add("UserInputBodyFat");

        stringKeys.add("BodyWeightInputType");

        numberKeys.add("UserInputVisceralFat");

        numberKeys.add("UserInputBasalMetabolicRate");

        numberKeys.add("UserInputBMI");
    }

    //--------------------------------------------
    // コンストラクタ
    //--------------------------------------------

    UserInputProvider() {

        // Every string key is registered before any numeric key, following list order.
        for (Iterator ite = stringKeys.iterator(); ite.hasNext();) {
            addVariable(ValueType.String, (String) ite.next());
        }

        for (Iterator ite = numberKeys.iterator(); ite.hasNext();) {
            addVariable(ValueType.Number, (String) ite.next());
        }

    }

    @Override
    void loadVariable(String variableName, String... options) {
        AppPreferences preferences = AppPreferences.getInstance();

        // Names not listed here write nothing.
        switch(variableName) {
            case "UserInputVisceralFat":
                // The stored int is widened to float; BMI is already stored as a float.
                putNumber(variableName, (float) preferences.getInt("KEY_USERINPUT_VISCERALFAT"));
                break;
            case "UserInputBasalMetabolicRate":
                putNumber(variableName, (float) preferences.getInt("KEY_USERINPUT_BASALMETABOLICRATE"));
                break;
            case "UserInputBMI":
                putNumber(variableName, preferences.getFloat("KEY_USERINPUT_BMI"));
                break;
            case "BodyWeightInputType":
                putString(variableName, preferences.getString("KEY_USERINPUT_ROUTE"));
                break;
            case "UserInputBodyFat":
                putString(variableName, preferences.getString("KEY_USERINPUT_BODYFATRATE"));
                break;
            case "UserInputBodyWeight":
                putString(variableName, preferences.getString("KEY_USERINPUT_BODYWEIGHT"));
                break;
        }
    }

}
