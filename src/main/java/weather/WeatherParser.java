/*
 * Fetches a weather XML feed for one area, checks it and writes it to content provider tables.
 * updateWeather sets the static serviceParam and areaCode, resolves the feed URL and fetches the
 * stream. It then calls parseStream, which fills the static locationValues and dayRecords, and
 * finally saveData, which writes them between transaction requests. The state is static, so each
 * run overwrites what the previous run left. The result is 0 when data is saved, a negative code
 * on failure, or whatever nonzero length the HTTP client reports.
 */
package weather;

import api.CertHttpClient;
import api.ProviderUris;
import api.Logger2;
import api.StreamData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class WeatherParser {

	private static String serviceParam;
	/**
	 * Number of days the first day's siblings attribute declares. It is reset to 0 at the start of
	 * each parse.
	 */
	private static int siblingCount;
	/**
	 * The four characters after the last "area=" in the request URL. The feed's location code must
	 * equal them.
	 */
	private static String areaCode;
	/**
	 * Day records keyed 0, 1, 2 and so on in feed order. A new, empty array is created at each
	 * location element.
	 */
	private static SparseArray dayRecords;
	private static ContentValues locationValues;

	/*
	 * parse xml
	 */
	private static boolean parseStream(InputStream istream) {

		// Walks the pull-parser events once. It returns false at the first failed check or on a
		// parse or I/O error, and true only when every day passed its checks and the day count
		// equals siblings.
		XmlPullParser parser = Xml.newPullParser();

		// Accepts exactly three digits with no leading zero, so 100 to 999: "100" passes, while
		// "099" and "1000" fail.
		Pattern weatherCodePattern = Pattern.compile("^[1-9][0-9][0-9]$");
		// Requires four digits, dash, two digits, dash, two digits, T, hh:mm:ss and then a
		// plus-sign offset hh:mm. A minus offset or missing seconds fail.
		Pattern reftimePattern = Pattern
				.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\+[0-9]{2}:[0-9]{2}$");

		if (null == istream) {
			Logger2.debug("WeatherParser", new StringBuilder().append("paramParser : ").append("istream is null").toString());
			return false;
		}

		try {
			parser.setInput(istream, "UTF-8");
			parser.nextTag();
			// Throws XmlPullParserException, which is caught below as false, unless the root
			// element is ResultSet.
			parser.require(XmlPullParser.START_TAG, null, "ResultSet");
			int eventType = parser.getEventType();

			int dayindex = 1;
			siblingCount = 0;

			// for <day>
			ContentValues dayValues = null;
			// for <hour>
			boolean hour = false;

			while ((eventType != XmlPullParser.END_DOCUMENT)) {
				String tag = null;

				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Tag names are lowercased before comparison, so these ASCII names match in
					// any case.
					tag = parser.getName().toLowerCase(Locale.JAPANESE);
					Logger2.debug("WeatherParser", "tag : " + tag);
					if (tag.equals("location")) {
						// A location for a different area fails the whole feed.
						if (!areaCode.equals(parser.getAttributeValue(null,
								"code"))) {
							Logger2.debug("WeatherParser", "Area Code is not matched");
							return false;
						}

						dayRecords = new SparseArray();

						// Put values to ContentValue
						locationValues = new ContentValues();
						locationValues.put("SERVICE_PARAM",
								serviceParam);
						locationValues.put("LCODE",
								parser.getAttributeValue(null, "code"));
						locationValues.put("LNAME",
								parser.getAttributeValue(null, "lname"));
						locationValues.put("LATITUDE",
								parser.getAttributeValue(null, "latitude"));
						locationValues.put("LONGITUDE",
								parser.getAttributeValue(null, "longitude"));
						locationValues.put("HREF",
								parser.getAttributeValue(null, "href"));

						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "code"));
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "lname"));
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "latitude"));
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "longitude"));
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "href"));

					} else if (tag.equals("day")) {
						dayValues = new ContentValues();

						dayValues.put("DATE",
								parser.getAttributeValue(null, "date"));
						dayValues.put("SERVICE_PARAM",
								serviceParam);

						String siblings = parser
								.getAttributeValue(null, "siblings");
						String index = parser
								.getAttributeValue(null, "index");
						String date = parser.getAttributeValue(null, "date");
						String reftime = parser.getAttributeValue(null,
								"reftime");

						Logger2.debug("WeatherParser", "value : " + siblings);
						Logger2.debug("WeatherParser", "value : " + index);
						Logger2.debug("WeatherParser", "value : " + date);
						Logger2.debug("WeatherParser", "value : " + reftime);

						// Check siblings
						if (siblingCount == 0) { // for first
							// The first day sets siblingCount. A missing or non-numeric value
							// throws NumberFormatException and fails the parse.
							try {
								siblingCount = Integer.parseInt(siblings);

							} catch (NumberFormatException e) {
								Logger2.debug("WeatherParser", "siblings is invalid");
								Logger2.logException(
										"WeatherParser",
										e.getClass().getName(), e);

								return false;
							}
						} else { // for second or subsequent
							try {
								// Each later day must declare the same siblings count as the
								// first.
								if (siblingCount != Integer
										.parseInt(siblings)) {
									Logger2.debug("WeatherParser", "siblings is invalid");

									return false;
								}
							} catch (NumberFormatException e) {
								Logger2.debug("WeatherParser", "siblings is invalid");
								Logger2.logException(
										"WeatherParser",
										e.getClass().getName(), e);

								return false;
							}
						}

						// Check index
						if (!Integer.toString(dayindex).equals(index)) {
							// Reached when the index attribute is missing or differs from
							// dayindex. Days must be numbered 1, 2, 3 in order, so a second day
							// with index 3 fails here.
							Logger2.debug("WeatherParser", "index is invalid");

							return false;
						}

						dayindex++;

						// Check reftime
						if (null == reftime) {
							Logger2.debug("WeatherParser", "reftime is invalid");

							return false;
						} else {
							Matcher m = reftimePattern.matcher(reftime);
							if (!m.find()) {
								Logger2.debug("WeatherParser", "reftime is invalid");

								return false;
							}
						}
					} else if (tag.equals("weather")) {
						String wCode = parser.getAttributeValue(null, "code");

						// Check weather code
						if (null == wCode) {
							Logger2.debug("WeatherParser", "Weather Code is invalid");

							return false;
						} else {
							Matcher m = weatherCodePattern.matcher(wCode);
							if (!m.find()) {
								Logger2.debug("WeatherParser", "Weather Code is invalid");

								return false;
							}
						}

						// Weather elements are not filtered by the hour flag, so the last one read
						// in a day sets WCODE and WALT.
						dayValues.put("WCODE",
								parser.getAttributeValue(null, "code"));
						dayValues.put("WALT",
								parser.getAttributeValue(null, "alt"));

						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "code"));
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "alt"));
					} else if (tag.equals("temperature")) {
						// Temperature is stored only outside an hour element, so hourly readings
						// never overwrite the day's values.
						if (hour == false) {
							dayValues.put("TVALUE",
									parser.getAttributeValue(null, "value"));
							dayValues.put("TMIN",
									parser.getAttributeValue(null, "min"));
							dayValues.put("TMAX",
									parser.getAttributeValue(null, "max"));

							Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "value"));
							Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "min"));
							Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "max"));
						}
					} else if (tag.equals("precipitation")) {
						if (hour == false) {
							dayValues.put("PROBABILIY",
									parser.getAttributeValue(null, "probabiliy"));
							dayValues.put("AMOUNT",
									parser.getAttributeValue(null, "amount"));

							Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "probabiliy"));
							Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "amount"));
						}
					} else if (tag.equals("wind")) {
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "direction"));
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "velocity"));
					} else if (tag.equals("wave")) {
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "height"));
					} else if (tag.equals("hour")) {
						// Stays true until the matching end tag, which marks nested temperature
						// and precipitation as hourly.
						hour = true;
						Logger2.debug("WeatherParser", "value : " + parser.getAttributeValue(null, "time"));
					}

					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName().toLowerCase(Locale.JAPANESE);
					if (tag.equals("day")) {
						// Adding at the current size keeps the keys consecutive from 0, which
						// saveData needs when it reads them with get(i).
						dayRecords.put(dayRecords.size(), dayValues);
						dayValues = null;
					} else if (tag.equals("hour")) {
						hour = false;
					}
					break;
				default:

					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Logger2.logException("WeatherParser", new StringBuilder().append(
					"paramParser : ").append(e.getClass().getName()).toString(), e);

			return false;
		} catch (IOException e) {
			Logger2.logException("WeatherParser", new StringBuilder().append(
					"paramParser : ").append(e.getClass().getName()).toString(), e);

			return false;
		}

		// Fails a feed that declares more or fewer days than it contains, for example siblings 3
		// with two day elements.
		if (siblingCount != dayRecords.size()) {
			Logger2.debug("WeatherParser", "Weather data num is invalid");

			return false;
		}

		return true;
	}

	/*
	 * update weather data via Weather API
	 */
	public static long updateWeather(String accessToken, String service_param,
			String request_url, Context context) {

		// Set before parsing because parseStream and saveData read it from the static field.
		serviceParam = service_param;

		// get area code
		int start_index = request_url.lastIndexOf("area=");
		// -43 marks a missing or too-short area parameter.
		if (0 > start_index) {
			Logger2.debug("WeatherParser", "area is not set");

			return -43L;
		}

		try {
			// Takes exactly four characters after "area=": for "...?area=1234&x" that is "1234".
			// Fewer than four remaining characters throw, and the method returns -43.
			areaCode = request_url.substring(start_index + 5, start_index + 9);
			Logger2.debug("WeatherParser", "area code : " + areaCode);
		} catch (IndexOutOfBoundsException e) {
			Logger2.debug("WeatherParser", "area is invalid");

			return -43L;
		}

		// get URL
		String url = resolveUrl(context, accessToken);

		// access api
		StreamData stream = CertHttpClient.requestUrl(context,
				url, request_url);

		// Check error code
		if (stream.getLength() != 0) {
			// A nonzero length from the HTTP client is returned unchanged as the result.
			return stream.getLength();
		}

		// Check stream
		InputStream istream = stream.getStream();
		if (null == istream) {
			Logger2.debug("WeatherParser", "inputStream is null");
			return -4L;
		}

		// parse XML
		if (!parseStream(istream)) {
			// Any parse or check failure returns -4 before anything is written.
			return -4L;
		}

		// save data
		return saveData(context);
	}

	/*
	 * searches URL by access token
	 */
	private static String resolveUrl(Context context, String accessToken) {

		// Is null when the schedule query gives a null cursor or no row, and that null is passed
		// to the HTTP client as the URL.
		String scheduleUrl;

		// Fixed feed URL for the check provider
		if (ProviderUris.getAuthority().equals(
				"jp.co.welrirel.android.cdl.content.check.provider")) {
			// A fixed feed URL takes the place of the schedule lookup for one specific provider
			// authority.
			scheduleUrl = "https://feed.example/api/feed";

		} else {
			// Reads the SRC column of the schedule row whose SERVICE_ID equals the access token.
			// Only the first row is used.
			Cursor cur = context.getContentResolver().query(
					ProviderUris.scheduleUri,
					new String[] { "SRC" },
					"SERVICE_ID =?",
					new String[] { accessToken }, null);
			if (null == cur) {
				return null;
			}

			if (cur.moveToFirst()) {
				scheduleUrl = cur.getString(cur
						.getColumnIndex("SRC"));
			} else {
				scheduleUrl = null;
			}
			cur.close();
		}
		return scheduleUrl;
	}

	/*
	 * set parsed data to Content Provider
	 */
	private static long saveData(Context context) {

		ContentResolver resolver = context.getContentResolver();

		// The inserts to the transaction, commit and rollback URIs carry no values. They begin,
		// confirm or undo the writes between them.
		resolver.insert(ProviderUris.transactionUri, null);

		try {
			// Update Weather Location
			String[] lcode = { locationValues
					.getAsString("SERVICE_PARAM") };
			// Updates the location row for this service parameter and inserts one if no row was
			// updated.
			int ret = resolver.update(ProviderUris.weatherLocationUri,
					locationValues,
					"SERVICE_PARAM=?",
					lcode);
			if (ret == 0) {
				resolver.insert(ProviderUris.weatherLocationUri, locationValues);
			}

			// Delete Weather data
			String[] param = { locationValues
					.getAsString("SERVICE_PARAM") };
			// All stored days for the service parameter are deleted before the new days are
			// inserted, so the day rows are replaced, not merged.
			resolver.delete(ProviderUris.weatherDataUri,
					"SERVICE_PARAM=?",
					param);

			// Insert Weather Data
			for (int i = 0; i < dayRecords.size(); i++) {
				resolver.insert(ProviderUris.weatherDataUri, (ContentValues) dayRecords.get(i));
			}

		} catch (SQLException e) {
			Logger2.logException("WeatherParser", new StringBuilder().append(
					"saveData : ").append(e.getClass().getName()).toString(), e);

			// After the rollback, the result depends on whether today's row still exists: 0 if it
			// does, otherwise -4.
			resolver.insert(ProviderUris.rollbackUri, null);

			// Check today's weather
			String where = "SERVICE_PARAM =? and DATE =?";
			// Uses the same yyyyMMdd format as WeatherContent, so the DATE comparison matches.
			String today = WeatherContent.formatDate(System
					.currentTimeMillis());

			Cursor cur = resolver.query(ProviderUris.weatherDataUri,
					null,
					where,
					new String[] {
							serviceParam,
							today }, null);
			if (null != cur) {
				if (cur.moveToFirst()) {

					cur.close();

					return 0;
				} else {
					cur.close();

					return -4L;
				}
			} else {

				return -4L;
			}

		}

		// Reached only when no SQLException was thrown.
		resolver.insert(ProviderUris.commitUri, null);

		return 0;
	}
}
