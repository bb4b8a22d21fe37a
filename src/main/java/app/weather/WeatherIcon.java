package app.weather;

/**
 * One weather condition of WeatherCodeTable: its description, main, sub and image categories,
 * the name of its simple widget icon (may be null or empty) and the code of its weather icon.
 */
public class WeatherIcon {
    private final String description;
    private final String mainCategory;
    private final String subCategory;
    private final String imageCategory;
    private final String iconName;
    private final String iconCode;

    public WeatherIcon(String description, String mainCategory, String subCategory,
            String imageCategory, String iconName, String iconCode) {
        this.description = description;
        this.mainCategory = mainCategory;
        this.subCategory = subCategory;
        this.imageCategory = imageCategory;
        this.iconName = iconName;
        this.iconCode = iconCode;
    }

    public String getDescription() {
        return this.description;
    }

    public String getMainCategory() {
        return this.mainCategory;
    }

    public String getSubCategory() {
        return this.subCategory;
    }

    public String getImageCategory() {
        return this.imageCategory;
    }

    public String getIconName() {
        return this.iconName;
    }

    public String getSimpleIconName() {
        return this.iconName;
    }

    public String getIconCode() {
        return this.iconCode;
    }
}
