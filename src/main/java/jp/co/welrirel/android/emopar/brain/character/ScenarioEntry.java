/*
 * Immutable pair of a scenario name and path, fixed at construction and read through getters.
 */
package jp.co.welrirel.android.emopar.brain.character;

public class ScenarioEntry {
    private String name;
    private String path;
    /**
     * Package-private, so only code in this package can create entries.
     */
    ScenarioEntry(String name,String path){
        this.name = name;
        this.path = path;
    }
    public String getPath(){
        return path;
    }
    public String getName(){
        return name;
    }
}
