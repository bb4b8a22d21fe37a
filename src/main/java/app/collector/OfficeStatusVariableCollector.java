/*
 * Reports whether the device is in the office as a boolean variable, read from the
 * StatusKeyInOffice flag of LorroDorManager.
 */
package app.collector;

import android.content.Context;

import app.device2.LorroDorManager;

class OfficeStatusVariableCollector extends AbstractDataCollector {

    private final Context context;

    OfficeStatusVariableCollector(final Context context) {
        this.context = context;
        addVariable(ValueType.Boolean, "IsOfficeIn");
    }

    @Override
    void loadVariable(final String key, final String... args) {

        if (key.equals("IsOfficeIn")) {

            final LorroDorManager manager = LorroDorManager.getInstance(this.context);
            // When there is no manager instance, null is stored; this is distinct from false,
            // which is the default passed for the flag.
            if (manager != null) {
                putBoolean(key, manager.getBoolean("StatusKeyInOffice", false));
            } else {
                putBoolean(key, null);
            }
        }
    }
}
