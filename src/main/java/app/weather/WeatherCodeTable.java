/*
 * Builds a fixed table from integer condition codes to WeatherIcon objects and serves it through a
 * single static lookup method. The table is filled once, when the class is initialized, by
 * appending entries in ascending key order to a SparseArray, and nothing in the class changes it
 * afterwards. Callers pass a code to lookup and get back the shared WeatherIcon stored under it,
 * or null when the code has no entry. Keys sit in separate numeric blocks with gaps between them,
 * and every entry's last constructor argument is the decimal text of a key that exists in this
 * same table.
 */
package app.weather;

import android.util.SparseArray;

/**
 * Declared abstract and given only static members, so the class cannot be instantiated itself and
 * is used purely through lookup.
 */
public abstract class WeatherCodeTable {

	/**
	 * Raw SparseArray filled by an instance initializer on an anonymous subclass, which runs once
	 * while the static field is initialized. Each append below uses a key larger than every
	 * earlier one; SparseArray.append is cheap in that case and otherwise falls back to put, so
	 * new entries should keep the ascending order. Appending a key that already exists replaces
	 * its value rather than adding a second one.
	 */
	private static final SparseArray conditions =
		new SparseArray() {{
			// Keys 1 through 32 pass the same literal for both the fourth and fifth arguments,
			// where keys from 100 on pass condition text there. Codes missing from this block,
			// such as 9, 10, 27 and 28, have no entry, so lookup returns null for them.
			append(1, new WeatherIcon("晴れ", "晴れ", "晴れ", "fromAccuWeather", "fromAccuWeather", "100"));
			// Keys 1, 2, 31 and 32 are built from identical arguments but each gets its own new
			// instance, so comparing the looked-up objects by identity tells them apart even
			// though their contents match.
			append(2, new WeatherIcon("晴れ", "晴れ", "晴れ", "fromAccuWeather", "fromAccuWeather", "100"));
			append(3, new WeatherIcon("晴時々曇り", "晴時々曇", "晴時々曇", "fromAccuWeather", "fromAccuWeather", "101"));
			append(4, new WeatherIcon("晴時々曇り", "晴時々曇", "晴時々曇", "fromAccuWeather", "fromAccuWeather", "101"));
			append(5, new WeatherIcon("晴時々曇り", "晴時々曇", "晴時々曇", "fromAccuWeather", "fromAccuWeather", "101"));
			append(6, new WeatherIcon("曇り時々晴", "曇時々晴", "曇時々晴", "fromAccuWeather", "fromAccuWeather", "201"));
			append(7, new WeatherIcon("くもり", "曇り", "曇り", "fromAccuWeather", "fromAccuWeather", "200"));
			append(8, new WeatherIcon("くもり", "曇り", "曇り", "fromAccuWeather", "fromAccuWeather", "200"));
			// Key 11 differs from keys 7 and 8 only in its first argument; its last argument still
			// points at key 200.
			append(11, new WeatherIcon("霧", "曇り", "曇り", "fromAccuWeather", "fromAccuWeather", "200"));
			append(12, new WeatherIcon("雨", "雨", "雨", "fromAccuWeather", "fromAccuWeather", "300"));
			append(13, new WeatherIcon("曇り時々雨", "曇時々雨", "曇時々雨", "fromAccuWeather", "fromAccuWeather", "202"));
			append(14, new WeatherIcon("雨時々晴れ", "雨時々晴", "雨", "fromAccuWeather", "fromAccuWeather", "301"));
			// The last argument need not stay in the same block as the key: key 15 carries 850,
			// key 29 carries 409 and key 30 carries 550, all of which are keys further down.
			append(15, new WeatherIcon("大雨・嵐", "大雨・嵐", "雨", "fromAccuWeather", "fromAccuWeather", "850"));
			append(16, new WeatherIcon("くもり一時雨か雷雨", "曇時々雷", "曇時々雷", "fromAccuWeather", "fromAccuWeather", "202"));
			append(17, new WeatherIcon("晴れ一時雨か雷雨", "晴時々雨", "晴時々雨", "fromAccuWeather", "fromAccuWeather", "102"));
			append(18, new WeatherIcon("雨", "雨", "雨", "fromAccuWeather", "fromAccuWeather", "300"));
			append(19, new WeatherIcon("雨時々止む", "雨時々曇", "雨", "fromAccuWeather", "fromAccuWeather", "302"));
			append(20, new WeatherIcon("くもり一時雨", "曇時々雨", "曇時々雨", "fromAccuWeather", "fromAccuWeather", "202"));
			append(21, new WeatherIcon("晴れ一時雨", "晴時々雨", "晴時々雨", "fromAccuWeather", "fromAccuWeather", "102"));
			append(22, new WeatherIcon("雪", "雪", "雪", "fromAccuWeather", "fromAccuWeather", "400"));
			append(23, new WeatherIcon("くもり一時雪", "曇時々雪", "曇時々雪", "fromAccuWeather", "fromAccuWeather", "204"));
			append(24, new WeatherIcon("雪", "雪", "雪", "fromAccuWeather", "fromAccuWeather", "400"));
			append(25, new WeatherIcon("みぞれ", "みぞれ", "雪", "fromAccuWeather", "fromAccuWeather", "430"));
			append(26, new WeatherIcon("みぞれ", "みぞれ", "雪", "fromAccuWeather", "fromAccuWeather", "430"));
			append(29, new WeatherIcon("雪一時雨", "雪時々雨", "雪", "fromAccuWeather", "fromAccuWeather", "409"));
			append(30, new WeatherIcon("猛暑", "猛暑", "猛暑", "fromAccuWeather", "fromAccuWeather", "550"));
			append(31, new WeatherIcon("晴れ", "晴れ", "晴れ", "fromAccuWeather", "fromAccuWeather", "100"));
			append(32, new WeatherIcon("晴れ", "晴れ", "晴れ", "fromAccuWeather", "fromAccuWeather", "100"));

			// From key 100 on, the fourth and fifth arguments hold condition text of their own
			// instead of the shared literal used in the block above.
			append(100, new WeatherIcon("晴れ", "晴れ", "晴れ", "晴れ", "晴れ", "100"));
			append(101, new WeatherIcon("晴時々曇り", "晴時々曇", "晴時々曇", "晴時々曇り", "晴時々曇", "101"));
			append(102, new WeatherIcon("晴れ一時雨", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雨", "102"));
			// Every last-argument value names a key whose own entry carries that same value, so
			// following it is stable. Example: key 103 carries 102, and lookup(102) returns an
			// entry whose last argument is again 102, so a second step changes nothing. New
			// entries should point only at keys that keep this property.
			append(103, new WeatherIcon("晴れ時々雨", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雨", "102"));
			append(104, new WeatherIcon("晴れ一時雪", "晴時々雪", "晴時々雪", "晴れ時々雪", "晴時々雪", "104"));
			append(105, new WeatherIcon("晴れ時々雪", "晴時々雪", "晴時々雪", "晴れ時々雪", "晴時々雪", "104"));
			append(106, new WeatherIcon("晴れ一時雨か雪", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雨", "102"));
			append(107, new WeatherIcon("晴れ時々雨か雪", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雨", "102"));
			append(108, new WeatherIcon("晴れ一時雨か雷雨", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雷", "102"));
			append(110, new WeatherIcon("晴れのち時々くもり", "晴後曇", "晴後曇", "晴れ後曇り", "晴後曇", "110"));
			append(111, new WeatherIcon("晴れ後曇り", "晴後曇", "晴後曇", "晴れ後曇り", "晴後曇", "110"));
			append(112, new WeatherIcon("晴れのち一時雨", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			append(113, new WeatherIcon("晴れのち時々雨", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			append(114, new WeatherIcon("晴れ後雨", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			append(115, new WeatherIcon("晴れのち一時雪", "晴後雪", "晴後雪", "晴れ後雪", "晴後雪", "115"));
			append(116, new WeatherIcon("晴れのち時々雪", "晴後雪", "晴後雪", "晴れ後雪", "晴後雪", "115"));
			append(117, new WeatherIcon("晴れ後雪", "晴後雪", "晴後雪", "晴れ後雪", "晴後雪", "115"));
			append(118, new WeatherIcon("晴れのち雨か雪", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			append(119, new WeatherIcon("晴れのち雨か雷雨", "晴後雷", "晴後雷", "晴れ後雨", "晴後雷", "112"));
			append(120, new WeatherIcon("晴れ朝夕一時雨", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雨", "102"));
			append(121, new WeatherIcon("晴れ朝の内一時雨", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雨", "102"));
			append(122, new WeatherIcon("晴れ夕方一時雨", "晴後雨", "晴後雨", "晴れ後雨", "晴時々雨", "112"));
			// The last argument is set separately from the text fields: key 123 has a different
			// second argument from key 100, yet both carry 100.
			append(123, new WeatherIcon("晴れ山沿い雷雨", "晴時々雷", "晴時々雷", "晴れ", "晴時々雷", "100"));
			append(124, new WeatherIcon("晴れ山沿い雪", "晴れ", "晴れ", "晴れ", "晴れ", "100"));
			append(125, new WeatherIcon("晴れ午後は雷雨", "晴後雷", "晴後雷", "晴れ後雨", "晴後雷", "112"));
			append(126, new WeatherIcon("晴れ昼頃から雨", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			append(127, new WeatherIcon("晴れ夕方から雨", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			append(128, new WeatherIcon("晴れ夜は雨", "晴後雨", "晴後雨", "晴れ後雨", "晴後雨", "112"));
			// Key 129's fifth argument differs from its second, unlike neighbours 126 through 128,
			// where the two are equal.
			append(129, new WeatherIcon("晴れ夜半から雨", "晴後雨", "晴後雨", "晴れ後雨", "晴れ", "112"));
			append(130, new WeatherIcon("朝の内霧のち晴れ", "晴れ", "晴れ", "晴れ", "晴れ", "100"));
			append(131, new WeatherIcon("晴れ朝方霧", "晴れ", "晴れ", "晴れ", "晴れ", "100"));
			append(132, new WeatherIcon("晴れ朝夕くもり", "晴時々曇", "晴時々曇", "晴時々曇り", "晴時々曇", "101"));
			append(140, new WeatherIcon("晴れ時々雨で雷を伴う", "晴時々雨", "晴時々雨", "晴れ一時雨", "晴時々雷", "102"));
			append(160, new WeatherIcon("晴れ一時雪か雨", "晴時々雪", "晴時々雪", "晴れ時々雪", "晴時々雪", "104"));
			append(170, new WeatherIcon("晴れ時々雪か雨", "晴時々雪", "晴時々雪", "晴れ時々雪", "晴時々雪", "104"));
			append(181, new WeatherIcon("晴れのち雪か雨", "晴後雪", "晴後雪", "晴れ後雪", "晴後雪", "115"));

			// Keys 200 through 281 follow the same six-argument layout; within this block the last
			// argument only ever points at 200, 201, 202, 204, 210, 212, 215 or 223.
			append(200, new WeatherIcon("くもり", "曇り", "曇り", "くもり", "曇り", "200"));
			append(201, new WeatherIcon("曇り時々晴", "曇時々晴", "曇時々晴", "曇り時々晴", "曇時々晴", "201"));
			append(202, new WeatherIcon("くもり一時雨", "曇時々雨", "曇時々雨", "曇り時々雨", "曇時々雨", "202"));
			append(203, new WeatherIcon("曇り時々雨", "曇時々雨", "曇時々雨", "曇り時々雨", "曇時々雨", "202"));
			append(204, new WeatherIcon("くもり一時雪", "曇時々雪", "曇時々雪", "曇り時々雪", "曇時々雪", "204"));
			append(205, new WeatherIcon("曇り時々雪", "曇時々雪", "曇時々雪", "曇り時々雪", "曇時々雪", "204"));
			append(206, new WeatherIcon("くもり一時雨か雪", "曇時々雨", "曇時々雨", "曇り時々雨", "曇時々雨", "202"));
			append(207, new WeatherIcon("くもり時々雨か雪", "曇時々雨", "曇時々雨", "曇り時々雨", "曇時々雨", "202"));
			append(208, new WeatherIcon("くもり一時雨か雷雨", "曇時々雷", "曇時々雷", "曇り時々雨", "曇時々雷", "202"));
			append(209, new WeatherIcon("霧", "曇り", "曇り", "くもり", "曇り", "200"));
			append(210, new WeatherIcon("くもりのち時々晴れ", "曇後晴", "曇後晴", "曇り後晴れ", "曇後晴", "210"));
			append(211, new WeatherIcon("曇り後晴れ", "曇後晴", "曇後晴", "曇り後晴れ", "曇後晴", "210"));
			append(212, new WeatherIcon("くもりのち一時雨", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			append(213, new WeatherIcon("くもりのち時々雨", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			append(214, new WeatherIcon("曇り後雨", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			append(215, new WeatherIcon("くもりのち一時雪", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));
			append(216, new WeatherIcon("くもりのち時々雪", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));
			append(217, new WeatherIcon("曇り後雪", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));
			append(218, new WeatherIcon("くもりのち雨か雪", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			// Key 219 is one of the few entries in this block whose second and third arguments
			// differ.
			append(219, new WeatherIcon("くもりのち雨か雷雨", "曇後雷", "曇後雨", "曇り後雨", "曇後雷", "212"));
			append(220, new WeatherIcon("くもり朝夕一時雨", "曇時々雨", "曇時々雨", "曇り時々雨", "曇時々雨", "202"));
			append(221, new WeatherIcon("くもり朝の内一時雨", "曇時々雨", "曇時々雨", "曇り時々雨", "曇時々雨", "202"));
			append(222, new WeatherIcon("くもり夕方一時雨", "曇後雨", "曇後雨", "曇り後雨", "曇時々雨", "212"));
			append(223, new WeatherIcon("くもり日中時々晴れ", "曇時々晴", "曇時々晴", "曇り時々晴", "曇時々晴", "223"));
			append(224, new WeatherIcon("くもり昼頃から雨", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			append(225, new WeatherIcon("くもり夕方から雨", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			append(226, new WeatherIcon("くもり夜は雨", "曇後雨", "曇後雨", "曇り後雨", "曇後雨", "212"));
			// As with key 129, key 227's fifth argument does not repeat its second, while keys 224
			// through 226 do.
			append(227, new WeatherIcon("くもり夜半から雨", "曇後雨", "曇後雨", "曇り後雨", "曇り", "212"));
			append(228, new WeatherIcon("くもり昼頃から雪", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));
			append(229, new WeatherIcon("くもり夕方から雪", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));
			append(230, new WeatherIcon("くもり夜は雪", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));
			append(231, new WeatherIcon("くもり海上海岸は霧か霧雨", "曇り", "曇り", "くもり", "曇り", "200"));
			append(240, new WeatherIcon("くもり時々雨で雷を伴う", "曇時々雷", "曇時々雷", "曇り時々雨", "曇時々雷", "202"));
			append(250, new WeatherIcon("くもり時々雪で雷を伴う", "曇時々雪", "曇時々雪", "曇り時々雪", "曇時々雪", "204"));
			append(260, new WeatherIcon("くもり一時雪か雨", "曇時々雪", "曇時々雪", "曇り時々雪", "曇時々雪", "204"));
			append(270, new WeatherIcon("くもり時々雪か雨", "曇時々雪", "曇時々雪", "曇り時々雪", "曇時々雪", "204"));
			append(281, new WeatherIcon("くもりのち雪か雨", "曇後雪", "曇後雪", "曇り後雪", "曇後雪", "215"));

			// For keys 301 through 329 the third argument is the same string as key 300's,
			// whatever the other fields hold.
			append(300, new WeatherIcon("雨", "雨", "雨", "雨", "雨", "300"));
			append(301, new WeatherIcon("雨時々晴れ", "雨時々晴", "雨", "雨時々晴れ", "雨時々晴", "301"));
			append(302, new WeatherIcon("雨時々止む", "雨時々曇", "雨", "雨時々止む", "雨時々曇", "302"));
			append(303, new WeatherIcon("雨時々雪", "雨時々雪", "雨", "雨一時雪", "雨時々雪", "303"));
			append(304, new WeatherIcon("雨か雪", "雨", "雨", "雨", "雨", "300"));
			append(306, new WeatherIcon("大雨", "雨", "雨", "雨", "雨", "300"));
			append(308, new WeatherIcon("雨で暴風を伴う", "暴風雨", "雨", "雨", "暴風雨", "300"));
			append(309, new WeatherIcon("雨一時雪", "雨時々雪", "雨", "雨一時雪", "雨時々雪", "303"));
			append(311, new WeatherIcon("雨後晴れ", "雨後晴", "雨", "雨後晴れ", "雨後晴", "311"));
			append(313, new WeatherIcon("雨後曇り", "雨後曇", "雨", "雨後曇り", "雨後曇", "313"));
			append(314, new WeatherIcon("雨のち時々雪", "雨後雪", "雨", "雨のち雪", "雨後雪", "314"));
			append(315, new WeatherIcon("雨のち雪", "雨後雪", "雨", "雨のち雪", "雨後雪", "314"));
			append(316, new WeatherIcon("雨か雪のち晴れ", "雨後晴", "雨", "雨後晴れ", "雨後晴", "311"));
			append(317, new WeatherIcon("雨か雪のちくもり", "雨後曇", "雨", "雨後曇り", "雨後曇", "313"));
			append(320, new WeatherIcon("朝の内雨のち晴れ", "雨後晴", "雨", "雨後晴れ", "雨後晴", "311"));
			append(321, new WeatherIcon("朝の内雨のちくもり", "雨後曇", "雨", "雨後曇り", "雨後曇", "313"));
			append(322, new WeatherIcon("雨朝晩一時雪", "雨時々雪", "雨", "雨一時雪", "雨時々雪", "303"));
			append(323, new WeatherIcon("雨昼頃から晴れ", "雨後晴", "雨", "雨後晴れ", "雨後晴", "311"));
			append(324, new WeatherIcon("雨夕方から晴れ", "雨後晴", "雨", "雨後晴れ", "雨後晴", "311"));
			append(325, new WeatherIcon("雨夜は晴れ", "雨後晴", "雨", "雨後晴れ", "雨後晴", "311"));
			append(326, new WeatherIcon("雨夕方から雪", "雨後雪", "雨", "雨のち雪", "雨後雪", "314"));
			append(327, new WeatherIcon("雨夜は雪", "雨後雪", "雨", "雨のち雪", "雨後雪", "314"));
			append(328, new WeatherIcon("雨一時強く降る", "雨", "雨", "雨", "雨", "300"));
			append(329, new WeatherIcon("雨一時みぞれ", "雨", "雨", "雨", "雨", "300"));
			// Keys 340, 361 and 371 point into the 400 block through their last argument, so those
			// keys and their targets must stay in step.
			append(340, new WeatherIcon("雪か雨", "雪", "雪", "雪", "雪", "400"));
			append(350, new WeatherIcon("雨で雷を伴う", "雷", "雨", "雨", "雷", "300"));
			append(361, new WeatherIcon("雪か雨のち晴れ", "雪後晴", "雪", "雪のち晴れ", "雪後晴", "411"));
			append(371, new WeatherIcon("雪か雨のちくもり", "雪後曇", "雪", "雪のち曇り", "雪後曇", "413"));
			// For keys 401 through 450 the third argument is the same string as key 400's.
			append(400, new WeatherIcon("雪", "雪", "雪", "雪", "雪", "400"));
			append(401, new WeatherIcon("雪時々晴れ", "雪時々晴", "雪", "雪時々晴れ", "雪時々晴", "401"));
			append(402, new WeatherIcon("雪時々止む", "雪時々曇", "雪", "雪時々止む", "雪時々曇", "402"));
			append(403, new WeatherIcon("雪時々雨", "雪時々雨", "雪", "雪時々雨", "雪時々雨", "403"));
			append(405, new WeatherIcon("大雪", "雪", "雪", "雪", "雪", "400"));
			append(406, new WeatherIcon("風雪強い", "暴風雪", "雪", "雪", "暴風雪", "400"));
			append(407, new WeatherIcon("暴風雪", "暴風雪", "雪", "雪", "暴風雪", "400"));
			append(409, new WeatherIcon("雪一時雨", "雪時々雨", "雪", "雪時々雨", "雪時々雨", "409"));
			append(411, new WeatherIcon("雪のち晴れ", "雪後晴", "雪", "雪のち晴れ", "雪後晴", "411"));
			append(413, new WeatherIcon("雪のち曇り", "雪後曇", "雪", "雪のち曇り", "雪後曇", "413"));
			append(414, new WeatherIcon("雪のち雨", "雪後雨", "雪", "雪のち雨", "雪後雨", "414"));
			append(420, new WeatherIcon("朝の内雪のち晴れ", "雪後晴", "雪", "雪のち晴れ", "雪後晴", "411"));
			append(421, new WeatherIcon("朝の内雪のちくもり", "雪後曇", "雪", "雪のち曇り", "雪後曇", "413"));
			append(422, new WeatherIcon("雪昼頃から雨", "雪後雨", "雪", "雪のち雨", "雪後雨", "414"));
			append(423, new WeatherIcon("雪夕方から雨", "雪後雨", "雪", "雪のち雨", "雪後雨", "414"));
			append(424, new WeatherIcon("雪夜半から雨", "雪後雨", "雪", "雪のち雨", "雪", "414"));
			append(425, new WeatherIcon("雪一時強く降る", "雪", "雪", "雪", "雪", "400"));
			append(426, new WeatherIcon("雪のちみぞれ", "雪", "雪", "雪", "雪", "400"));
			append(427, new WeatherIcon("雪一時みぞれ", "雪", "雪", "雪", "雪", "400"));
			// Key 430 is the first entry whose fifth argument is null; code reading that field has
			// to allow for null from here on.
			append(430, new WeatherIcon("みぞれ", "みぞれ", "雪", "みぞれ", null, "430"));
			append(450, new WeatherIcon("雪で雷を伴う", "雪", "雪", "雪", "雪", "400"));

			// From key 500 on, the fifth argument is null in every entry except 872. Keys 500 and
			// 600 both point at 100 through their last argument, while the other keys from 550 on
			// point at themselves.
			append(500, new WeatherIcon("快晴", "晴れ", "晴れ", "晴れ", null, "100"));
			append(550, new WeatherIcon("猛暑", "猛暑", "猛暑", "猛暑", null, "550"));
			append(552, new WeatherIcon("猛暑時々曇", "猛暑時々曇", "猛暑", "猛暑時々曇", null, "552"));
			append(553, new WeatherIcon("猛暑時々雨", "猛暑時々雨", "猛暑", "猛暑時々雨", null, "553"));
			append(558, new WeatherIcon("猛暑時々雨", "猛暑時々雨", "猛暑", "猛暑時々雨", null, "558"));
			append(562, new WeatherIcon("猛暑後曇り", "猛暑後曇り", "猛暑", "猛暑後曇り", null, "562"));
			append(563, new WeatherIcon("猛暑のち雨", "猛暑のち雨", "猛暑のち雨", "猛暑のち雨", null, "563"));
			append(568, new WeatherIcon("猛暑後大雨", "猛暑後大雨", "猛暑のち雨", "猛暑後大雨", null, "568"));
			append(572, new WeatherIcon("曇時々猛暑", "曇時々猛暑", "曇時々猛暑", "曇時々猛暑", null, "572"));
			append(573, new WeatherIcon("雨時々猛暑", "雨時々猛暑", "雨", "雨時々猛暑", null, "573"));
			append(582, new WeatherIcon("曇り後猛暑", "曇り後猛暑", "曇り後猛暑", "曇り後猛暑", null, "582"));
			append(583, new WeatherIcon("雨のち猛暑", "雨のち猛暑", "雨", "雨のち猛暑", null, "583"));
			append(600, new WeatherIcon("薄曇り", "晴れ", "晴れ", "晴れ", null, "100"));
			append(800, new WeatherIcon("雷", "雷", "雷", "雷", null, "800"));
			append(850, new WeatherIcon("大雨・嵐", "大雨・嵐", "雨", "大雨・嵐", null, "850"));
			append(851, new WeatherIcon("大雨時々晴", "大雨時々晴", "雨", "大雨時々晴", null, "851"));
			append(852, new WeatherIcon("大雨時々曇り", "大雨時々曇", "雨", "大雨時々曇", null, "852"));
			append(853, new WeatherIcon("大雨時々雨", "大雨時々雨", "雨", "大雨時々雨", null, "853"));
			append(854, new WeatherIcon("大雨時々雪", "大雨時々雪", "雨", "大雨時々雪", null, "854"));
			append(855, new WeatherIcon("嵐時々猛暑", "嵐時々猛暑", "雨", "嵐時々猛暑", null, "855"));
			append(861, new WeatherIcon("大雨後晴れ", "大雨後晴れ", "雨", "大雨後晴れ", null, "861"));
			append(862, new WeatherIcon("大雨後曇り", "大雨後曇り", "雨", "大雨後曇り", null, "862"));
			append(863, new WeatherIcon("大雨のち雨", "大雨のち雨", "雨", "大雨のち雨", null, "863"));
			append(864, new WeatherIcon("大雨のち雪", "大雨のち雪", "雨", "大雨のち雪", null, "864"));
			append(865, new WeatherIcon("大雨後猛暑", "大雨後猛暑", "雨", "大雨後猛暑", null, "865"));
			append(871, new WeatherIcon("晴れ時々大雨・嵐", "晴れ時々嵐", "晴れ時々嵐", "晴れ時々嵐", null, "871"));
			// Key 872 passes an empty string as the fifth argument where its neighbours pass null,
			// so a null check alone does not treat it like them.
			append(872, new WeatherIcon("曇時々大雨", "曇時々大雨", "曇時々大雨", "曇時々大雨", "", "872"));
			append(873, new WeatherIcon("雨時々大雨", "雨時々大雨", "雨", "雨時々大雨", null, "873"));
			append(874, new WeatherIcon("雪時々大雨", "雪時々大雨", "雪", "雪時々大雨", null, "874"));
			append(881, new WeatherIcon("晴れ後大雨", "晴後雨", "晴後雨", "晴れ後大雨", null, "881"));
			append(882, new WeatherIcon("曇り後大雨", "曇り後大雨", "曇後雨", "曇り後大雨", null, "882"));
			append(883, new WeatherIcon("雨のち大雨", "雨のち大雨", "雨", "雨のち大雨", null, "883"));
			append(884, new WeatherIcon("雪のち大雨", "雪のち大雨", "雪", "雪のち大雨", null, "884"));
		}};

	/**
	 * Finds the entry for a code with SparseArray's binary search over the sorted keys. It returns
	 * the shared instance stored in the table, not a copy, so callers that change it would affect
	 * every later lookup of that code.
	 */
	public static WeatherIcon lookup(int intId) {
		// The cast is needed because the array is a raw type; every value appended above is a
		// WeatherIcon. A key with no entry, including any negative code or a gap such as 9 or 33,
		// makes get return null, which lookup passes straight back to the caller.
		return (WeatherIcon) conditions.get(intId);
	}
}
