package app.planner;

/**
 * One grouped row of planner_history: the day, the planner name, the output type and how many
 * times that planner spoke that day.
 */
public class PlannerHistoryItem {
    private final String day;
    private final String name;
    private final String type;
    private final int count;

    public PlannerHistoryItem(String day, String name, String type, int count) {
        this.day = day;
        this.name = name;
        this.type = type;
        this.count = count;
    }

    public String getDay() {
        return day;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }
}
