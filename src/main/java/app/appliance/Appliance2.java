/*
 * Holds one appliance's data as parsed from either the appliance-list reply or the status reply,
 * and maps the first six characters of its object id to a type name through a static table. Each
 * constructor fills a different subset of fields, and the rest stay null, -1 or 0.
 */
package app.appliance;

import java.util.HashMap;

/*
 * 家電機器のデータモデル
 *
 */
public class Appliance2 {

	private String objectId;
	private String name;
	private String model;
	private String place;
	private String protocol;
	private int deviceId;
	private String status;
	private long lastUpdate;

	/**
	 * Filled once in the static block. Keys are six-character prefixes, so an object id starting
	 * "0x0130" resolves to "air_conditioner".
	 */
	private static HashMap typeByCode;

	static {
		typeByCode = new HashMap();
		// object_id 先頭6文字がキー
		typeByCode.put("0x0130", "air_conditioner");
		typeByCode.put("0x0135", "air_cleaner");
		typeByCode.put("0x03b7", "refrigerator");
		typeByCode.put("0x03b8", "microwave");
		typeByCode.put("0x03bb", "rice_cooker");
	}

	public Appliance2(String aObjectId, String aName, String aModel, String aPlace, String aProtocol) {
		objectId = aObjectId;
		name = aName;
		model = aModel;
		place = aPlace;
		protocol = aProtocol;
		// The list form has no device id or status, so -1 and null mark them as absent; lastUpdate
		// stays 0.
		deviceId = -1;
		status = null;
	}

	public Appliance2(String aObjectId, String aName, String aPlace, int aDeviceId, String aStatus, long aLastUpdate) {
		objectId = aObjectId;
		name = aName;
		model = null;
		place = aPlace;
		protocol = null;
		deviceId = aDeviceId;
		status = aStatus;
		lastUpdate = aLastUpdate;
	}

	/**
	 * ObjectId の先頭6文字を機器種別コードとして返す。取り出せない場合は空文字。
	 */
	private String getTypeCode() {

		if (objectId == null || objectId.length() < 6) {
			return "";
		}

		return objectId.substring(0, 6);
	}

	/**
	 * 機器種別名を返す。該当する種別がない場合はnull。
	 */
	public String getApplianceType() {
		// A null id or one shorter than six characters gives "", which is not a key, so the lookup
		// returns null as it does for an unknown prefix.
		return (String) typeByCode.get(getTypeCode());
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getObjectId() {
		return objectId;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public String getName() {
		return name;
	}

	public String getPlace() {
		return place;
	}

	public String getStatus() {
		return status;
	}
}
