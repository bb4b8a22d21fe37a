/*
 * Holds one entry of the category definition file: its name and weight, both kept as the text
 * read.
 */
package xml;

/**
 * 嗜好カテゴリ定義ファイルの1項目(カテゴリ名と重み).
 */
public class CategoryItem {
    private final String name;
    private final String weight;

    public CategoryItem(String name, String weight) {
        this.name = name;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public String getWeight() {
        return weight;
    }
}
