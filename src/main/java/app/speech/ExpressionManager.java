/*
 * Keeps a list of CharExpression objects that acts as a map by name. setCharExpression adds or
 * replaces an entry, and findExpression and hasExpression look one up. Every method locks on the
 * manager, so a lookup never sees the list in the middle of a replacement.
 */
package app.speech;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.DebugLog;

public class ExpressionManager {
    /**
     * Holds CharExpression objects, and setCharExpression keeps at most one per name.
     */
    private List expressions = new ArrayList();

    /**
     * Scans the list in order and returns the first expression whose name matches, or null. A null
     * argument also gives null, because setCharExpression never stores a null name.
     */
    CharExpression findExpression(String expressionName) {
        synchronized (this) {
            Iterator it = this.expressions.iterator();
            while (it.hasNext()) {
                CharExpression expression = (CharExpression) it.next();
                if (expression.getName().equals(expressionName)) {
                    return expression;
                }
            }
            return null;
        }
    }

    boolean hasExpression(String string) {
        boolean bResult = false;

        synchronized (this) {
            Iterator it = this.expressions.iterator();
            while (it.hasNext()) {
                CharExpression expression = (CharExpression) it.next();
                if (expression.getName().equals(string)) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    public boolean setCharExpression(String name, String path, String category, String folder, int weight, int priority, String text) {
        // A null in any string argument rejects the whole call with false, and the list is left as
        // it was.
        if (name == null || path == null || category == null || folder == null || text == null) {
            DebugLog.logError("ExpressionManager", "Because contain null data setCharExpression stoped");
            return false;
        }
        synchronized (this) {
            // Every entry with the same name is removed before the new one is appended, so
            // re-adding a name moves it to the end of the list.
            Iterator it = this.expressions.iterator();
            while (it.hasNext()) {
                if (((CharExpression) it.next()).getName().equals(name)) {
                    it.remove();
                }
            }
            this.expressions.add(new CharExpression(name, path, category, folder, weight, priority, text));
        }
        return true;
    }
}
