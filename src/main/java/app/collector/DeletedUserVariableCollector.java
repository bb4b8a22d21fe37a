/*
 * Exposes the user name, reading name and operation period saved before a user deletion. Each is
 * read from AppPreferences under the same key as the variable.
 */
package app.collector;

import java.util.ArrayList;
import java.util.List;

import settings.AppPreferences;

public class DeletedUserVariableCollector extends AbstractDataCollector {

    private static final List userNameKeys = new ArrayList();

    static {
        userNameKeys.add("UserNameBeforeDelete");
        userNameKeys.add("UserReadNameBeforeDelete");
    }

    private static final List periodKeys = new ArrayList();

    static {
        periodKeys.add("PeriodOfOperationBeforeDelete");
    }

    DeletedUserVariableCollector() {

        for (final Object o : userNameKeys) {
            addVariable(ValueType.String, (String) o);
        }
        for (final Object o : periodKeys) {
            addVariable(ValueType.Number, (String) o);
        }
    }

    @Override
    void loadVariable(String key, String... args) {

        final AppPreferences prefs = AppPreferences.getInstance();
        // Period keys are registered as numbers and read as floats, while name keys are strings.
        // The list a key belongs to therefore picks both the variable type and the getter.
        if (periodKeys.contains(key)) {

            putNumber(key, prefs.getFloat(key));
        } else if (userNameKeys.contains(key)) {

            putString(key, prefs.getString(key));
        }
    }
}
