/*
 * Holds one light mode entry read from the hardware service: its id, the hardware value,
 * visibility and one-shot flags, and group numbers. LightManager creates each entry, sets its
 * manager and indexes it by id and by group.
 */
package app.light;

import java.util.HashMap;

public class LightModeInfo {
    private int id = 0;
    private HashMap names = null;
    private int value = 0;
    private boolean visible = false;
    private boolean oneShot = false;
    private int[] group = null;
    private LightManager manager = null;

    LightModeInfo(int id, String name_jp, String name_en, int value, boolean visible, boolean oneShot, int[] group) {
        this.id = id;
        this.names = new HashMap();
        this.names.put("jp", name_jp);
        this.names.put("en", name_en);
        this.value = value;
        this.visible = visible;
        this.oneShot = oneShot;
        this.group = group;
    }

    /**
     * Returns the stored array itself, so a change made by a caller alters the groups of this
     * entry.
     */
    public int[] getGroup() {
        return this.group;
    }

    public int getId() {
        return this.id;
    }

    public int getValue() {
        return this.value;
    }

    void setManager(LightManager manager) {
        this.manager = manager;
    }
}
