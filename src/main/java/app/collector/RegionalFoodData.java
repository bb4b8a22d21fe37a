package app.collector;

/**
 * The regional food that RegionalFoodPlanner picks from the gourmet data and keeps in
 * AppPreferences under "RegionalFoodDataKey" for RegionalFoodGadget: its name, reading,
 * prefecture, registerer and page. The gadget shows the name, the prefecture and, on its third
 * line (getTime), the registerer, the one other text that the callers give.
 */
public class RegionalFoodData {
    private final String title;
    private final String place;
    private final String registerer;
    private final String url;

    public RegionalFoodData(String title, String readName, String place, String registerer, String url) {
        this.title = title;
        this.place = place;
        this.registerer = registerer;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getPlace() {
        return place;
    }

    public String getTime() {
        return registerer;
    }

    public String getUrl() {
        return url;
    }
}
