/*
 * Decodes a binary record of keyed measurement values and writes selected values out as JSON
 * arrays. parse reads the bytes as a series of 16-bit keys, each followed by a payload whose
 * layout depends on the key. It stores each decoded value through the setters into two
 * insertion-ordered maps and a Calendar held by a new TNTMeasurementInformation. The getters read
 * the maps back by the same numeric keys. writeActivity and writeBodyComposition pair those values
 * with unit strings from TNTUnit and pass them to the TNTInsightClient field writers. Every unit
 * string depends only on the unitCode fixed at construction.
 */
package jp.co.synonor.comm.ble;

import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.synonor.comm.ble.logging.Logger2;

/**
 * Holds one measurement as loosely typed entries keyed by numeric tag, so a single key can hold an
 * Integer, a String or a List depending on which setter wrote it last.
 */
class MeasurementData {

	/**
	 * Passed to every TNTUnit lookup; fixed for the life of the object, so all unit strings
	 * written for one measurement agree.
	 */
	protected final int unitCode;
	/**
	 * Starts at the construction time and is then changed in place by parse and setDate; getDate
	 * returns a snapshot of it.
	 */
	protected Calendar calendar;
	/**
	 * A later put under the same key replaces the earlier value whatever its type, so setInt
	 * followed by setString on one key leaves only the String.
	 */
	private final Map<Integer, Object> values = new LinkedHashMap<Integer, Object>();
	/**
	 * Kept apart from values so one key can carry both an int and a display text, as parse does
	 * for bytes that may read "Error".
	 */
	private final Map<Integer, String> texts = new LinkedHashMap<Integer, String>();

	/**
	 * Returns the stored Integer, or 0 when the key is missing or holds another type; the
	 * defaultValue argument does not change that result.
	 */
	protected final int getInt(int key, int defaultValue) {
		if ((values.containsKey(key) && values.get(key) instanceof Integer)) {
			return ((Integer) values.get(key)).intValue();
		} else {
			return 0;
		}
	}

	protected final void setInt(int key, int value) {
		values.put(key, value);
	}

	/**
	 * Returns null when the key has no text; a key stored with setText(key, null) also reads as
	 * null.
	 */
	protected final String getText(int key, String fallback) {
		if ((texts.containsKey(key) && texts.get(key) instanceof String))
			return texts.get(key);
		else
			return null;
	}

	/**
	 * Always replaces the list's contents with exactly 24 entries, each read through
	 * BtUtil.readDecimal.
	 */
	private static void readStringList(InputStream is, List<String> list) throws IOException {
		list.clear();
		for (int i=0; i<24; i++) {
			list.add(BtUtil.readDecimal(is));
		}
	}

	/**
	 * Reads only String entries, so a key last written by setInt or setList returns null here.
	 */
	protected final String getString(int key, String fallback) {
		if ((values.containsKey(key) && values.get(key) instanceof String))
			return ((String) values.get(key));
		else
			return null;
	}

	protected final void setString(int key, String value) {
		values.put(key, value);
	}

	/**
	 * Reads a 16-bit value as a signed number and formats it with one decimal place.
	 */
	private static String readDecimal(InputStream is) throws IOException {
		int i = BtUtil.readUint16(is);
		// Values below 32768 are non-negative, e.g. 1234 gives "123.4" and 5 gives "0.5".
		if (i < 32768) return String.format("%d.%d", i/10, i%10);
		// Takes the magnitude of a negative 16-bit value, e.g. 0xFFF6 gives 32768 - 32758 = 10,
		// formatted as "-1.0"; 0x8000 gives "-3276.8".
		i = 32768 - (i & 0x7fff);
		return String.format("-%d.%d", i/10, i%10);
	}

	/**
	 * Each getList call below stores an empty list under its key when none exists, so writing this
	 * array can add entries to values.
	 */
	final void writeActivity(JsonWriter w) throws IOException {
		w.beginArray();

		TNTInsightClient.writeStringField("StrideRun", getStrideLengthRunningUnit(), getStrideLengthRunning(), w);
		TNTInsightClient.writeStringField("StrideWalk", getStrideLengthWalkingUnit(), getStrideLengthWalking(), w);
		TNTInsightClient.writeListField("StepsRun", getStepsRunningUnit(), getStepsRunningArray(), w);
		TNTInsightClient.writeListField("StepsWalk", getStepsWalkingUnit(), getStepsWalkingArray(), w);

		// Lists 25405 to 25408 share the energy unit, 25409 to 25411 the fat unit, and 25412 to
		// 25414 the time unit, matching the keys parse fills with readDecimalList or
		// readStringList.
		TNTInsightClient.writeListField("EnergyRun", TNTUnit.getEnergyUnit(unitCode), getList(25405), w);
		TNTInsightClient.writeListField("EnergyWalk", TNTUnit.getEnergyUnit(unitCode), getList(25406), w);
		TNTInsightClient.writeListField("EnergyLive", TNTUnit.getEnergyUnit(unitCode), getList(25407), w);
		TNTInsightClient.writeListField("RestMetabo", TNTUnit.getEnergyUnit(unitCode), getList(25408), w);

		TNTInsightClient.writeListField("BurnFatRun", TNTUnit.getBurningFatUnit(unitCode), getList(25409), w);
		TNTInsightClient.writeListField("BurnFatWalk", TNTUnit.getBurningFatUnit(unitCode), getList(25410), w);
		TNTInsightClient.writeListField("BurnFatLive", TNTUnit.getBurningFatUnit(unitCode), getList(25411), w);

		TNTInsightClient.writeListField("TimeRun", TNTUnit.getTimeUnit(unitCode), getList(25412), w);
		TNTInsightClient.writeListField("TimeWalk", TNTUnit.getTimeUnit(unitCode), getList(25413), w);
		TNTInsightClient.writeListField("TimeLive", TNTUnit.getTimeUnit(unitCode), getList(25414), w);

		w.endArray();
	}

	/**
	 * Like readStringList, clears the list and appends exactly 24 entries, but reads each one
	 * through BtUtil.readString.
	 */
	private static void readDecimalList(InputStream is, List<String> list) throws IOException {
		list.clear();
		for (int i=0; i<24; i++) {
			list.add(BtUtil.readString(is));
		}
	}

	/**
	 * When the key is absent or holds a non-List, this creates a new list, stores it and returns
	 * it. Callers can then fill the returned list in place and the object sees the change.
	 */
	protected final List getList(int key) {
		if (values.containsKey(key) && values.get(key) instanceof List) {
			return ((List) values.get(key));
		} else {
			List list = new ArrayList();
			values.put(key, list);
			return list;
		}
	}

	/**
	 * Returns null when the payload fails with IOException or IllegalStateException. Otherwise it
	 * returns the filled result, even when data is empty.
	 */
	static TNTMeasurementInformation parse(int unitCode, byte[] data) {
		TNTMeasurementInformation result = new TNTMeasurementInformation(unitCode);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			// Each pass consumes one key and its payload, so a payload read with the wrong width
			// misaligns every later key.
			while (bais.available() > 0) {
				// The key picks the payload layout. Setters called by name store under the same
				// numeric keys their getters read.
				int key = BtUtil.readUint16(bais);
				switch (key) {
				case 24609:
					result.setWeight(BtUtil.readDecimal(bais));
					break;
				case 24610:
					result.setBodyFat(BtUtil.readString(bais));
					break;
				case 24662:
					result.setBodyMassIndex(BtUtil.readString(bais));
					break;

				case 24611:
				case 24617:
				case 24627:
				case 24633:
				case 24639:
				case 24645:
				case 24651:
					result.setString(key, BtUtil.readDecimal(bais));
					break;

				case 24613:
				case 24619:
				case 24624:
				case 24630:
				case 24636:
				case 24642:
				case 24648:
					result.setString(key, BtUtil.readString(bais));
					break;

				case 24612:
				case 24628:
				case 24629:
				case 24634:
				case 24635:
				case 24640:
				case 24641:
				case 24646:
				case 24647:
				case 24652:
				case 24653:
				case 24925:
				case 24926:
				{
					// sign-magnitude byte, 0xff marks a missing value
					int i = bais.read();
					// For example 0x85 gives -5, 0x05 gives 5, and 0x80 gives 0.
					if (i == 0xff) {
						i = 0;
					} else if ((i & 0x80) != 0) {
						i = -(i & 0x7f);
					}
					result.setInt(key, i);
					break;
				}

				case 24618:
				case 24621:
				case 24625:
				case 24626:
				case 24631:
				case 24632:
				case 24637:
				case 24638:
				case 24643:
				case 24644:
				case 24649:
				case 24650:
				case 24656:
				case 24657:
				case 24661:
				case 24663:
				case 26657:
				case 26659:
				{
					int i = BtUtil.readUint16(bais);
					// Formats in hundredths, e.g. 1234 gives "12.34" and 5 gives "0.05".
					result.setString(key, String.format("%d.%02d", i / 100, i % 100));
					break;
				}

				case 24867:
				case 24868:
				case 24875:
				case 24876:
				case 24883:
				case 24884:
				case 24891:
				case 24892:
				case 24899:
				case 24900:
				case 24907:
				case 24908:
				case 24913:
				case 24914:
				case 24951:
				case 24952:
				case 24953:
				case 24954:
				case 24955:
				case 24956:
				case 26401:
				case 26402:
				case 26403:
				case 26404:
				case 26405:
				case 26406:
				case 26407:
				case 26408:
				case 26409:
				case 26410:
				case 26411:
				case 26412:
				case 26413:
				case 26414:
				case 26415:
				case 26416:
				case 26417:
				case 26418:
				case 26660:
				case 26661:
					// Uses the class's own signed one-decimal decoding, not BtUtil.readDecimal, so
					// values from 0x8000 up become negative.
					result.setString(key, readDecimal(bais));
					break;

				case 24615:
				case 24660:
				{
					// both keys are stored under 24615; 0xffff marks a missing value
					int i = BtUtil.readUint16(bais);
					if (i == 0xffff) {
						result.setString(24615, "Error");
					} else {
						// A value such as 300 is stored as "300"; a later 24660 entry in the same
						// record overwrites the earlier one.
						result.setString(24615, String.format("%d", i));
					}
					break;
				}

				case 24622:
					result.setInt(key, BtUtil.readUint16(bais));
					break;

				case 24623:
				{
					int i = BtUtil.readUint16(bais);
					// Unlike 24622, this key maps 0xffff to 0 before storing.
					if (i == 0xffff) i = 0;
					result.setInt(key, i);
					break;
				}

				case 24616:
				case 24666:
				case 24668:
				case 24669:
				case 24670:
				case 24671:
				case 24684:
				case 24685:
				case 24689:
				case 24690:
				case 24691:
				case 24692:
				case 24693:
				case 24695:
				case 24696:
				case 24697:
				case 24698:
				case 24699:
				case 24700:
				case 24701:
				case 26145:
				case 26146:
				case 26147:
				case 26148:
				{
					// Single unsigned byte; 0xff is stored as 0, so a missing value reads the same
					// as a real 0.
					int i = bais.read();
					if (i == 0xff) i = 0;
					result.setInt(key, i);
					break;
				}

				case 24667:
				case 24686:
				case 24687:
				case 24702:
				{
					int i = bais.read();
					String s = Integer.toString(i);
					// The number is formatted before the 0xff check, so valid bytes keep their
					// text and only 0xff becomes int 0 with text "Error".
					if (i == 0xff) { i = 0; s = "Error"; }
					result.setInt(key, i);
					result.setText(key, s);
					break;
				}

				case 24688:
				{
					int i = bais.read();
					if (i == 0xff) {
						// Stores 0 in place of 0xff, as the single-byte group above does, but
						// through the named setter.
						result.setBodyFatJudgement(0);
					} else {
						result.setBodyFatJudgement(i);
					}
					break;
				}

				case 24694:
				{
					int i = bais.read();
					if (i == 0xff) {
						result.setBodyMassIndexJudgement(0);
					} else {
						result.setBodyMassIndexJudgement(i);
					}
					break;
				}

				case 24658:
				case 26662:
				case 26663:
				case 26664:
				case 26665:
					// These keys, 26658 and 24664 are decoded entirely by BtUtil helpers and
					// stored as the String those helpers return.
					result.setString(key, BtUtil.readDecimalChecked(bais, false));
					break;

				case 26658:
					result.setString(key, BtUtil.readTenths(bais, false));
					break;

				case 24664:
					result.setString(key, BtUtil.readFixedPoint(bais));
					break;

				case 25402:
					result.setStrideLengthWalking(BtUtil.readString(bais));
					break;
				case 25403:
					result.setStrideLengthRunning(BtUtil.readString(bais));
					break;

				case 25405:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25406:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25407:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25408:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25409:
				{
					List<String> l = new ArrayList<String>();
					readStringList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25410:
				{
					List<String> l = new ArrayList<String>();
					readStringList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25411:
				{
					List<String> l = new ArrayList<String>();
					readStringList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25412:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25413:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}
				case 25414:
				{
					List<String> l = new ArrayList<String>();
					readDecimalList(bais, l);
					result.setList(key, l);
					break;
				}

				case 25415:
					// Fills the list already stored under 25415 in place, replacing its contents
					// with 24 step counts.
					readIntList(bais, result.getStepsRunningArray());
					break;

				case 25416:
					readIntList(bais, result.getStepsWalkingArray());
					break;

				case 27186:
				{
					// days since 2000-01-01
					int days = BtUtil.readUint16(bais);
					// Resets the whole calendar to midnight 2000-01-01 in its own time zone, so
					// any time added by an earlier 27187 key is lost. The date key has to come
					// before the time key.
					result.calendar.set(2000, 0, 1, 0, 0, 0);
					result.calendar.set(Calendar.MILLISECOND, 0);
					result.calendar.add(Calendar.DAY_OF_YEAR, days);
					break;
				}
				case 27187:
				{
					// time of day in half seconds
					int seconds = BtUtil.readUint32(bais) / 2;
					// Integer division drops a trailing half second, e.g. 7201 gives 3600 seconds,
					// added to whatever the calendar already holds.
					result.calendar.add(Calendar.SECOND, seconds);
					break;
				}

				case 27192:
					result.setFigure(bais.read());
					break;
				case 27195:
					result.setActivityLevel(bais.read());
					break;
				case 27198:
					result.setHeight(BtUtil.readString(bais));
					break;

				case 28449:
				case 28450:
					// Stored as a plain decimal string, e.g. 512 gives "512"; writeBodyComposition
					// writes keys 28449 and 28450 with unit "cnt".
					result.setString(key, String.format("%d", BtUtil.readUint16(bais)));
					break;

				case 32289:
				{
					// Reads one nested field; a null result leaves the record unchanged and
					// parsing moves on to the next key.
					BtUtil item = BtUtil.readField(bais);
					if (item == null) break;
					int itemId = item.getValue();
					byte[] itemData = item.getData();
					// Unlike the direct 24660 case, which stores under 24615, this nested form
					// stores under 24660 itself, and only for a two-byte payload.
					if (itemId == 24660) {
						if (itemData != null && itemData.length == 2) {
							byte[] bytes = new byte[] { itemData[0], itemData[1] };
							if (bytes[0] == -1 && bytes[1] == -1) {
								bytes[0] = 0;
								bytes[1] = 0;
							}
							// BigInteger reads the two bytes as a signed big-endian value, e.g.
							// {0x01,0x2C} gives "300" and {0xFF,0xFE} gives "-2". The all-0xFF
							// pair is zeroed first and gives "0".
							result.setString(24660, new BigInteger(bytes).toString());
						}
					} else if (itemId == 24667 || itemId == 24702) {
						if (itemData != null && itemData.length == 1) {
							byte b = itemData[0];
							int i = 0;
							String s = "Error";
							// The byte is signed here, so 0x85 is stored as -123 with text "-123",
							// while 0xFF gives 0 and "Error".
							if (b != -1) { i = b; s = Byte.toString(b); }
							result.setInt(itemId, i);
							result.setText(itemId, s);
						}
					}
					break;
				}

				default:
					// Any key without a case is passed to BtUtil.skipTag, which is left to consume
					// that key's payload.
					BtUtil.skipTag(bais, key);
				}
			}
			// If key 24686 reads "Error" while key 24687 holds 0 without an "Error" text, the
			// 24686 text is cleared. writeBodyComposition then omits EpPulse. A missing 24687 also
			// counts as 0 here.
			if ("Error".equals(result.getText(24686, null)) &&
					result.getInt(24687, 0) == 0 &&
					!"Error".equals(result.getText(24687, null)))
				result.setText(24686, null);
		} catch (IOException e) {
			// Failures are logged and turned into a null result, so callers get no partial record.
			Logger2.error(e, "failed to parse measurement information");
			return null;
		} catch (IllegalStateException e) {
			Logger2.error(e, "failed to parse measurement information");
			return null;
		} finally {
			// The stream is closed on every path, including the early null returns.
			try {
				bais.close();
			} catch (IOException ignored) {
			}
		}
		return result;
	}

	/**
	 * Copies into the list getList returns, so lists handed out earlier for this key stay valid
	 * and show the new contents.
	 */
	protected final void setList(int key, List values) {
		// getList creates the entry if the key held nothing or a non-List, so this method never
		// replaces the stored list object.
		List t = getList(key);
		t.clear();
		//noinspection unchecked
		t.addAll(values);
	}

	final void writeBodyComposition(JsonWriter w) throws IOException {
		w.beginArray();
		TNTInsightClient.writeStringField("Weight", getWeightUnit(), getWeight(), w);
		TNTInsightClient.writeStringField("BodyFat", getBodyFatUnit(), getBodyFat(), w);
		// Keys 28449 and 28450 are written as counts in unit "cnt", whatever unitCode is.
		TNTInsightClient.writeStringField("Temp", "cnt", getString(28449, null), w);
		TNTInsightClient.writeStringField("WeightZero", "cnt", getString(28450, null), w);
		TNTInsightClient.writeStringField("ImpLArm50R", TNTUnit.getImpedanceUnit(unitCode), getString(24899, null), w);
		TNTInsightClient.writeStringField("ImpRArm50R", TNTUnit.getImpedanceUnit(unitCode), getString(24891, null), w);
		TNTInsightClient.writeStringField("ImpLFoot50R", TNTUnit.getImpedanceUnit(unitCode), getString(24883, null), w);
		TNTInsightClient.writeStringField("ImpRFoot50R", TNTUnit.getImpedanceUnit(unitCode), getString(24875, null), w);
		TNTInsightClient.writeStringField("ImpLBody50R", TNTUnit.getImpedanceUnit(unitCode), getString(24867, null), w);
		TNTInsightClient.writeStringField("ImpRBody50R", TNTUnit.getImpedanceUnit(unitCode), getString(26401, null), w);
		TNTInsightClient.writeStringField("ImpArm50R", TNTUnit.getImpedanceUnit(unitCode), getString(26402, null), w);
		TNTInsightClient.writeStringField("ImpFoot50R", TNTUnit.getImpedanceUnit(unitCode), getString(24907, null), w);
		TNTInsightClient.writeStringField("ImpLArm50X", TNTUnit.getImpedanceUnit(unitCode), getString(24900, null), w);
		TNTInsightClient.writeStringField("ImpRArm50X", TNTUnit.getImpedanceUnit(unitCode), getString(24892, null), w);
		TNTInsightClient.writeStringField("ImpLFoot50X", TNTUnit.getImpedanceUnit(unitCode), getString(24884, null), w);
		TNTInsightClient.writeStringField("ImpRFoot50X", TNTUnit.getImpedanceUnit(unitCode), getString(24876, null), w);
		TNTInsightClient.writeStringField("ImpLBody50X", TNTUnit.getImpedanceUnit(unitCode), getString(24868, null), w);
		TNTInsightClient.writeStringField("ImpRBody50X", TNTUnit.getImpedanceUnit(unitCode), getString(26403, null), w);
		TNTInsightClient.writeStringField("ImpArm50X", TNTUnit.getImpedanceUnit(unitCode), getString(26404, null), w);
		TNTInsightClient.writeStringField("ImpFoot50X", TNTUnit.getImpedanceUnit(unitCode), getString(24908, null), w);
		TNTInsightClient.writeStringField("ImpLArm6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26405, null), w);
		TNTInsightClient.writeStringField("ImpRArm6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26406, null), w);
		TNTInsightClient.writeStringField("ImpLFoot6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26407, null), w);
		TNTInsightClient.writeStringField("ImpRFoot6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26408, null), w);
		TNTInsightClient.writeStringField("ImpLBody6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26409, null), w);
		TNTInsightClient.writeStringField("ImpRBody6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26410, null), w);
		TNTInsightClient.writeStringField("ImpArm6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(26411, null), w);
		TNTInsightClient.writeStringField("ImpFoot6.25R", TNTUnit.getImpedanceUnit(unitCode), getString(24913, null), w);
		TNTInsightClient.writeStringField("ImpLArm6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26412, null), w);
		TNTInsightClient.writeStringField("ImpRArm6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26413, null), w);
		TNTInsightClient.writeStringField("ImpLFoot6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26414, null), w);
		TNTInsightClient.writeStringField("ImpRFoot6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26415, null), w);
		TNTInsightClient.writeStringField("ImpLBody6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26416, null), w);
		TNTInsightClient.writeStringField("ImpRBody6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26417, null), w);
		TNTInsightClient.writeStringField("ImpArm6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(26418, null), w);
		TNTInsightClient.writeStringField("ImpFoot6.25X", TNTUnit.getImpedanceUnit(unitCode), getString(24914, null), w);
		// EpPulse is written only when key 24686 has a non-null text, so a measurement without it
		// adds no field to the array.
		String s = getText(24686, null);
		if (s != null) {
			TNTInsightClient.writeStringField("EpPulse", "cnt", s, w);
		}
		w.endArray();
	}

	/**
	 * Always writes exactly 24 entries, each a 16-bit count as a decimal string, e.g. 1500 gives
	 * "1500".
	 */
	private static void readIntList(InputStream is, List<String> list) throws IOException {
		list.clear();
		for (int i=0; i<24; i++)
			list.add(String.format("%d", BtUtil.readUint16(is)));
	}

	protected MeasurementData(int unitCode) {
		this.unitCode = unitCode;
		// Without a 27186 key the date stays at construction time, and a lone 27187 key adds its
		// seconds to that.
		calendar = Calendar.getInstance();
	}

	protected final void setText(int key, String value) {
		texts.put(key, value);
	}

	/**
	 * Integer getters below return 0 when their key is unset, the same as a decoded 0 or 0xff.
	 */
	public int getActivityLevel(){
		return getInt(27195, 0);
	}

	public String getBodyFat(){
		return getString(24610, null);
	}

	public String getBodyFatLeftArm(){
		return getString(24642, null);
	}

	public String getBodyFatLeftFoot(){
		return getString(24630, null);
	}

	public String getBodyFatRightArm(){
		return getString(24636, null);
	}

	public String getBodyFatRightFoot(){
		return getString(24624, null);
	}

	public String getBodyFatTrunk(){
		return getString(24648, null);
	}

	public String getBodyMassIndex(){
		return getString(24662, null);
	}

	/**
	 * Returns a new Date, so changing it does not move the calendar.
	 */
	public Date getDate(){
		return calendar.getTime();
	}

	public int getFigure(){
		return getInt(27192, 0);
	}

	public String getHeight(){
		return getString(27198, null);
	}

	/**
	 * Calling this stores an empty list under 25415 if none exists; parse relies on that to fill
	 * steps in place.
	 */
	public List getStepsRunningArray(){
		return getList(25415);
	}

	public List getStepsWalkingArray(){
		return getList(25416);
	}

	public String getStrideLengthRunning(){
		return getString(25403, null);
	}

	public String getStrideLengthWalking(){
		return getString(25402, null);
	}

	public String getWeight(){
		return getString(24609, null);
	}

	public String getWeightUnit(){
		return TNTUnit.getWeightUnit(unitCode);
	}

	public String getHeightUnit(){
		return TNTUnit.getLengthUnit(unitCode);
	}

	/**
	 * Step units are fixed strings and do not depend on unitCode.
	 */
	public String getStepsRunningUnit(){
		return "step";
	}

	public String getStepsWalkingUnit(){
		return "step";
	}

	public String getStrideLengthRunningUnit(){
		return TNTUnit.getLengthUnit(unitCode);
	}

	public String getStrideLengthWalkingUnit(){
		return TNTUnit.getLengthUnit(unitCode);
	}

	public String getBodyFatUnit(){
		return TNTUnit.getRatioUnit(unitCode);
	}

	public String getBodyFatLeftArmUnit(){
		return TNTUnit.getRatioUnit(unitCode);
	}
	public String getBodyFatLeftFootUnit(){
		return TNTUnit.getRatioUnit(unitCode);
	}

	public String getBodyFatRightArmUnit(){
		return TNTUnit.getRatioUnit(unitCode);
	}

	public String getBodyFatRightFootUnit(){
		return TNTUnit.getRatioUnit(unitCode);
	}

	public String getBodyFatTrunkUnit(){
		return TNTUnit.getRatioUnit(unitCode);
	}

	public int getBodyFatJudgementLeftArm(){
		return getInt(24692, 0);
	}

	public int getBodyFatJudgementLeftFoot(){
		return getInt(24690, 0);
	}

	public int getBodyFatJudgementRightArm(){
		return getInt(24691, 0);
	}

	public int getBodyFatJudgementRightFoot(){
		return getInt(24689, 0);
	}

	public int getBodyFatJudgementTrunk(){
		return getInt(24693, 0);
	}

	public int getBodyFatJudgement(){
		return getInt(24688, 0);
	}
	public int getBodyMassIndexJudgement(){
		return getInt(24694,0);
	}


	/**
	 * Setters write straight into values and replace any earlier value for the key, whatever its
	 * type.
	 */
	public void setActivityLevel(int activityLevel){
		values.put(27195, activityLevel);
	}
	public void setBodyFat(String bodyFat){
		values.put(24610, bodyFat);
	}
	public void setBodyFatJudgement(int bfJud){
		values.put(24688, bfJud);
	}
	public void setBodyFatJudgementLeftArm(int bfjLArm){
		values.put(24692, bfjLArm);
	}
	public void setBodyFatJudgementLeftFoot(int bfjLFoot){
		values.put(24690, bfjLFoot);
	}
	public void setBodyFatJudgementRightArm(int bfjRArm){
		values.put(24691, bfjRArm);
	}
	public void setBodyFatJudgementRightFoot(int bfjRFoot){
		values.put(24689, bfjRFoot);
	}public void setBodyFatJudgementTrunk(int bfjTrunk){
		values.put(24693, bfjTrunk);
	}
	public void setBodyFatLeftArm(String bfLeftArm){
		values.put(24642, bfLeftArm);
	}
	public void setBodyFatLeftFoot(String bfLeftFoot){
		values.put(24630, bfLeftFoot);
	}
	public void setBodyFatRightFoot(String bfRightFoot){
		values.put(24624, bfRightFoot);
	}
	public void setBodyFatRightArm(String bfRightArm){
		values.put(24636, bfRightArm);
	}

	public void setBodyFatTrunk(String bfTrunk){
		values.put(24648, bfTrunk);
	}
	public void setBodyMassIndex(String bmi){
		values.put(24662, bmi);
	}
	public void setBodyMassIndexJudgement(int bmiJ){
		values.put(24694, bmiJ);
	}
	/**
	 * Sets the calendar's time from the given Date. Later parse steps on the same object would add
	 * to or reset this time.
	 */
	public void setDate(Date date){
		calendar.setTime(date);
	}

	public void setFigure(int figure){
		values.put(27192, figure);
	}
	public void setHeight(String height){
		values.put(27198, height);
	}
	public void setStrideLengthRunning(String strLR){
		values.put(25403, strLR);
	}
	public void setStrideLengthWalking(String strLW){
		values.put(25402, strLW);
	}
	public void setWeight(String weight){
		values.put(24609, weight);
	}
}
