/*
 * Exposes the number of operating days counted so far as the numeric variable PeriodOfOperation.
 */
package app.collector;

import android.content.Context;

import app.db.OperatingTimeStore;

public class OperationPeriodVariableCollector extends AbstractDataCollector {

    private Context context;

    OperationPeriodVariableCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "PeriodOfOperation");
    }

    @Override
    void loadVariable(String key, String... args) {

        // The key is not checked because only one variable is declared. A count of zero or less
        // stores null.
        final int days = OperatingTimeStore.getTodayDayCount(context);
        if (days > 0) {

            putNumber("PeriodOfOperation", (float) days);
        } else {

            putNumber("PeriodOfOperation", null);
        }
    }
}
