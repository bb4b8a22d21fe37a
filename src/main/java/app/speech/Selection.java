/*
 * Mutable holder for one selection of a scenario, filled by string setters and read by
 * ScenarioTextResolver. The numeric setters ignore null. On text that does not parse they log and
 * keep the current value, and otherwise store the parsed number.
 */
package app.speech;

import app.util.DebugLog;

class Selection {
    private String condition;
    /**
     * Stays 0 until setCondition runs, and the comparator sorts higher counts first.
     */
    private int conditionCount = 0;
    /**
     * Default waiting period, compared with the days since the last view once the limit has been
     * reached.
     */
    private int days = 30;
    private String display = null;
    /**
     * -1 means unset, and ScenarioResult turns it into 2000 ms.
     */
    private long delay = -1;
    private int id = -1;
    /**
     * -1 means no limit, and isSelectable accepts such a selection without consulting history.
     */
    private int limit = -1;
    /**
     * This is the value ScenarioTextResolver.getPath returns.
     */
    private String message = null;
    private String target = null;

    Selection() {
    }

    String getCondition() {
        return this.condition;
    }

    int getConditionCount() {
        return this.conditionCount;
    }

    String getTarget() {
        return this.target;
    }

    long getDelay() {
        return this.delay;
    }

    String getMessage() {
        return this.message;
    }

    int getId() {
        return this.id;
    }

    int getDays() {
        return this.days;
    }

    String getDisplay() {
        return this.display;
    }

    int getLimit() {
        return this.limit;
    }

    // Counts one for a condition plus one per "and"/"or" in it
    void setCondition(String condition) {
        this.condition = condition;
        this.conditionCount = 0;
        if (this.condition != null && !this.condition.equals("") && !this.condition.equals("default")) {
            this.conditionCount++;
            // Example: "a > 1 and b < 2 or c" counts 1 + 2 = 3. Only space-separated "and" or "or"
            // tokens count, and null, empty or "default" gives 0.
            String[] splitCondition = this.condition.split(" ");
            int length = splitCondition.length;
            for (int i = 0; i < length; i++) {
                if (splitCondition[i].equals("and") || splitCondition[i].equals("or")) {
                    this.conditionCount++;
                }
            }
        }
    }

    void setTarget(String target) {
        this.target = target;
    }

    void setDelay(String delay) {
        if (delay == null) {
            return;
        }
        try {
            this.delay = Long.parseLong(delay);
        } catch (NumberFormatException e) {
            DebugLog.logError("Selection", "display delay format is illegal:" + delay);
        }
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setId(String id) {
        if (id == null) {
            return;
        }
        try {
            this.id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            DebugLog.logError("Selection", "id format is illegal:" + id);
        }
    }

    void setDays(String days) {
        if (days == null) {
            return;
        }
        try {
            this.days = Integer.parseInt(days);
        } catch (NumberFormatException e) {
            DebugLog.logError("Selection", "days is not a number:" + days);
        }
    }

    void setDisplay(String display) {
        this.display = display;
    }

    void setLimit(String limit) {
        if (limit == null) {
            return;
        }
        try {
            this.limit = Integer.parseInt(limit);
        } catch (NumberFormatException e) {
            DebugLog.logError("Selection", "limit is not a number:" + limit);
        }
    }
}
