/*
 * Holds one light color entry read from the hardware service: its id, the value sent to the
 * hardware, and the group numbers it belongs to. LightManager creates these entries and sets their
 * manager.
 */
package app.light;

import java.util.HashMap;

public class LightColorInfo
{
	private int        id = 0;
	private HashMap    names = null;
	private int        value = 0;
	private int[]      group = null;
	private LightManager manager = null;

	LightColorInfo(int id, String name_jp, String name_en, int value, int[] group)
	{
		this.id = id;
		this.names = new HashMap();
		this.names.put("jp", name_jp);
		this.names.put("en", name_en);
		this.value = value;
		this.group = group;
	}

	public int[] getGroup()
	{
		return this.group;
	}

	public int getId()
	{
		return this.id;
	}

	public int getValue()
	{
		return this.value;
	}

	void setManager(LightManager manager)
	{
		this.manager = manager;
	}
}
