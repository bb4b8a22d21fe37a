/*
 * Fills each VariableEntry with a value from the DataCollector obtained for the given context,
 * choosing a string, number or boolean form by the type the collector reports for the entry's
 * name. Entries that cannot be resolved are marked UNKNOWN, and the loop moves on to the next one.
 * Another thread can stop the loop between entries by calling cancel.
 */
package valvorio;

import app.collector.CollectorException;
import app.collector.CollectorHolder;
import app.collector.DataCollector;
import app.collector.DataProviderException;
import collector.DataType;
import variable.connector.VariableEntry;
import connector.VariableResolver;
import app.util.DebugLog;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ValvoRioVariableResolver implements VariableResolver {
    private DataCollector resolver;
    /**
     * Volatile because cancel is expected to be called from a different thread while resolve is
     * looping.
     */
    private volatile boolean cancelled;

    public ValvoRioVariableResolver(Context context) {
        resolver = CollectorHolder.getInstance(context);
    }

    /**
     * Resolves variable elements.
     *
     * @param entries variable list to resolve.
     */
    @Override
    public void resolve(List entries, String text) {
        // Cleared at the start of each call, so a cancel made before resolve begins has no effect
        // on it.
        cancelled = false;

        Iterator<VariableEntry> vIterator = entries.iterator();
        // Cancellation is checked only between entries; the entry being resolved is finished
        // first.
        while (vIterator.hasNext() && !cancelled) {
            VariableEntry entry = vIterator.next();

            String name = entry.getName();
            List<String> params = entry.getParams();
            String[] paramArray = params.toArray(new String[params.size()]);

            try {
                DataType type = resolver.getType(name);
                // A type other than the three handled leaves the entry's type and value untouched.
                switch (type) {
                    case String:
                        entry.setType(VariableEntry.ValueType.STRING);
                        entry.setStringValue(resolver.getString(name, paramArray));
                        break;
                    case Number:
                        float value = resolver.getNumber(name, paramArray);
                        // A whole-number result is stored as an integer string; for example 3.0
                        // becomes "3", while 2.5 stays a FLOAT value.
                        if (Math.floor(value) == value) {
                            entry.setType(VariableEntry.ValueType.STRING);
                            entry.setStringValue(String.valueOf((int)value));
                        } else {
                            entry.setType(VariableEntry.ValueType.FLOAT);
                            entry.setFloatValue(value);
                        }
                        break;
                    case Boolean:
                        entry.setType(VariableEntry.ValueType.BOOLEAN);
                        entry.setBooleanValue(resolver.getBoolean(name, paramArray));
                        break;
                }

            } catch (DataProviderException e) {
                entry.setType(VariableEntry.ValueType.UNKNOWN);
                DebugLog.debugLog("ValvoRioVariableResolver", "resolveVariable() Can't resolve:" + name);
            } catch (CollectorException e) {
                entry.setType(VariableEntry.ValueType.UNKNOWN);
                DebugLog.debugLog("ValvoRioVariableResolver", "resolveVariable() InvalidData:" + name);
            }
        }
    }

    /** Cancels resolving variables. */
    public void cancel() {
        // With no collector, cancel does nothing; otherwise it stops the loop and also resets the
        // collector.
        if (resolver != null) {
            cancelled = true;
            resolver.reset();
        }
    }
}
