/*
 * Turns a landmark record into a visit spot object by looking up the record's numeric genre id in
 * a fixed table and instantiating the mapped class by reflection. The table is filled once, when
 * the class is initialized, and maps each listed id to the fully qualified name of one of four
 * classes in the visitcount package. createBrisaLor parses the id, looks up the name, loads that
 * class, finds its public constructor taking a LandmarkData and calls it with the same record.
 * Unlisted ids and the caught reflective failures give null rather than an exception, so callers
 * must check the result.
 */
package brisalor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.environment.db.data.LandmarkData;

/**
 * Declared abstract and given only static members, so it cannot be created with new and callers go
 * straight to createBrisaLor. The table is a private raw Map, so get returns Object and
 * createBrisaLor needs its String cast.
 */
public abstract class BrisaLorFactory {
	// genre id -> name of the visit spot class created for that genre
	private static final Map classByGenreId = new HashMap() {{
		
		// The map is an anonymous HashMap subclass whose instance initializer makes these puts
		// while the static field is being set, so every entry is present before createBrisaLor can
		// run. Because it is created in a static context, the subclass holds no outer instance.
		// The five ids 10000 to 10004 map to BrisaLor.
		put(10000, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(10001, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(10002, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(10003, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(10004, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// Order in this block carries no meaning: lookup is by key alone and a HashMap keeps no
		// insertion order. A second put of an id already listed would silently replace the earlier
		// class name, so search for an existing entry before adding one. 101 to 108 form an
		// unbroken BrisaLor run.
		put(101, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(102, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(103, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(104, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(105, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(106, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(107, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(108, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 121 to 123 and 129 map to BrisaLor. 124 to 128 have no entry, so createBrisaLor returns
		// null for them.
		put(121, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(122, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(123, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(129, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 131 to 135 and 139 are here, while 137 and 138 are absent and give null.
		put(131, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(132, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(133, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(134, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(135, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// Genre 136 is one of only two ids here mapped to BrisaLorBlock; 600 is the other.
		put(136, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorBlock");
		put(139, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// In this group and the next, the id ending in 9 (149, then 159) stands apart from a low
		// consecutive run, and the ids between them are unmapped.
		put(141, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(142, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(143, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(149, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		put(151, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(152, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(153, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(154, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(159, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		put(162, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(163, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// 900 and 910 sit inside the 16x group, but their position changes nothing about the
		// lookup. They map to BrisaLor like their neighbours.
		put(900, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(910, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(161, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(169, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");

		// 171 to 175, then 191 and 199, are the only entries from 170 to 199. Ids such as 176, 190
		// or 195 return null.
		put(171, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(172, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(173, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(174, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(175, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");

		put(191, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(199, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 201 and 211 to 215 use BrisaLor. 202 to 205 and 209 are added further down, after 261,
		// and are found exactly as if they were listed here.
		put(201, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(211, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(212, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(213, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(214, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(215, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");

		// 221 to 224 and 229 map to BrisaLor. 225 to 228 are unmapped.
		put(221, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(222, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(223, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(224, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(229, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		put(231, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 241, 242 and 249, followed by 251 and 259, each map to BrisaLor. 243 to 248 and 252 to
		// 258 have no entry.
		put(241, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(242, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(249, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		put(251, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(259, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		put(261, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(202, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(203, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(204, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(205, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(209, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 281, 282, 289 and 299 close the 2xx ids. 283 to 288 and 290 to 298 have no entry.
		put(281, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(282, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(289, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(299, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// From here the 3xx to 6xx ids map to BrisaLorSmall, except 600, which uses
		// BrisaLorBlock.
		put(300, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(305, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(310, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 355 is listed beside 310 rather than near 360 and 365, and still maps to BrisaLorSmall.
		put(355, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(320, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(330, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(340, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(345, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 50 sits in this 3xx group but is a two-digit id. A genre id of "50" or "050" parses to
		// 50, finds this entry and yields BrisaLorSmall.
		put(50, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(360, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(365, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(370, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(390, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(400, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(410, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(420, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 499 closes the 4xx group, as 599 and 699 do for theirs. Ids between the listed steps,
		// such as 430 or 498, are unmapped.
		put(499, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(500, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(510, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(520, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(530, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(599, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		// 600 breaks from its neighbours, which all map to BrisaLorSmall.
		put(600, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorBlock");
		put(610, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(620, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(630, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 699 is listed before 640 and 650. The lookup does not care, and all three give
		// BrisaLorSmall.
		put(699, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(640, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(650, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		// The 7xx ids return to the plain BrisaLor class.
		put(700, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(701, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(702, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// Only 700 to 702 and 799 are mapped in the 7xx range, so 703 to 798 return null.
		put(799, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 2280 is set here, apart from the entries from 2276 onward where it would sit in order.
		// Those lines skip straight from 2279 to 2281, so this is its only entry.
		put(2280, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");

		
		// 2139 and 2160 map to BrisaLor while the 2140 run below uses BrisaLorSmall, so
		// neighbouring ids need not share a class.
		put(2139, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2160, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		
		// 2140 through 2150 form an unbroken BrisaLorSmall run. 2151 has no entry, so it falls
		// through to no visit spot.
		put(2140, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2141, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2142, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2143, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2144, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2145, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2146, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2147, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2148, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2149, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2150, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		// 2152 to 2154 continue BrisaLorSmall after the gap at 2151. 2155 and 2157 then switch to
		// BrisaLor, and 2156 is absent.
		put(2152, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2153, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2154, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		put(2155, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2157, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		// 2168 is listed ahead of 2161. In this group 2162 to 2164, 2170, 2172, 2174 to 2176 and
		// 2178 have no entry, and the unbroken BrisaLor run 2179 to 2191 follows.
		put(2168, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2161, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2165, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2166, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2167, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2169, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2171, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2173, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2177, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2179, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2180, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2181, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2182, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2183, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2184, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2185, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2186, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2187, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2188, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2189, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2190, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2191, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		
		// In this group 2195 alone maps to BrisaLor; the ids around it use BrisaLorSmall.
		put(2192, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 2193 has no entry, so 2192 and 2194 are separated by a gap that returns null.
		put(2194, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2195, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2196, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2197, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
		
		put(2210, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// BrisaLorWideArea is used only for 2211, 2214 to 2220 and 2222. 2212, 2221 and 2223 are
		// either mapped elsewhere or absent.
		put(2211, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2213, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2214, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2215, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2216, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2217, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2218, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2219, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2220, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		put(2222, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorWideArea");
		
		
		// Between here and 2240, the ids 2225 to 2227, 2231, 2236 and 2238 are absent. A genre id
		// of "2231", for example, parses fine but finds no name, so null is returned.
		put(2224, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2228, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2229, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2230, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2232, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2233, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2234, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2235, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2237, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2239, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2240, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2241, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2242, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2243, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2244, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2245, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2246, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2247, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// 2249 is the only BrisaLorSmall id in the long BrisaLor run from 2224 to 2309.
		put(2249, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 2248 has no entry. The BrisaLor run continues unbroken from 2250 to 2274.
		put(2250, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2251, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2252, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2253, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2254, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2255, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2256, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2257, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2258, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2259, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2260, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2261, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2262, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2263, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2264, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2265, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2266, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2267, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2268, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2269, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2270, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2271, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2272, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2273, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2274, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// 2275 has no entry. The run picks up again at 2276.
		put(2276, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2277, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2278, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2279, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2281, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2282, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2283, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2284, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2285, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2286, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2287, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2288, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2289, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2290, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2291, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2292, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2293, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2294, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2295, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2296, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2297, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2298, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2299, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2300, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2301, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2302, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2303, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2304, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2305, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2306, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2307, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2308, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2309, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// From 2310 the mapping alternates between BrisaLorSmall and BrisaLor id by id, so read
		// each line rather than assuming a range.
		put(2310, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2311, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2312, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2313, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2314, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2315, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2316, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2317, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2318, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2319, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2320, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2321, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 2322 to 2326 have no entry. BrisaLorSmall entries resume at 2327.
		put(2327, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2328, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2329, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2330, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2331, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 2332 to 2334 and 2337 are absent within this BrisaLorSmall stretch.
		put(2335, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2336, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2338, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 2339 to 2344 form a BrisaLor run that interrupts the surrounding BrisaLorSmall entries.
		put(2339, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2340, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2341, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2342, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2343, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2344, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// 2345, 2347, 2349 and 2355 are absent, so the BrisaLorSmall entries through 2359 are not
		// contiguous.
		put(2346, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2348, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2350, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2351, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2352, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2353, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2354, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2356, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2357, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2358, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2359, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");

		// After 2359 nothing is mapped until 2420. In this group of four, the two middle ids use
		// BrisaLor and the ends use BrisaLorSmall.
		put(2420, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2421, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2422, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2423, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		

		// 2424 to 2445 have no entry. 2448 to 2454 are also absent before 2455.
		put(2446, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2447, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2455, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2456, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2457, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2458, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		// 2459 to 2469 are unmapped. 2470 to 2476 form a BrisaLor run, followed by two
		// BrisaLorSmall ids.
		put(2470, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2471, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2472, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2473, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2474, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2475, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2476, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2477, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2478, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		// 2479 to 2490 are unmapped before this three-id BrisaLor group.
		put(2491, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2492, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2493, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");

		// 2501 is BrisaLor. The sparse ids 2502 to 2529 listed next use BrisaLorSmall, and 2536
		// goes back to BrisaLor.
		put(2501, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		put(2502, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2505, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2518, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2529, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2536, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLor");
		
		
		// The highest mapped ids, all BrisaLorSmall. There is no entry between 2536 and 2891.
		put(2891, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2893, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		put(2895, "jp.co.welrirel.android.environment.catcher.visitcount.BrisaLorSmall");
		
	}};
	
	/**
	 * Returns a new visit spot built from data, or null. Each call repeats Class.forName and
	 * getConstructor, and nothing is cached between calls. Example: genre id "600" parses to 600,
	 * the table gives the BrisaLorBlock name, and that class's LandmarkData constructor receives
	 * the same data object. Genre id "2151" parses to 2151, finds no name, skips the if and
	 * returns null.
	 */
	public static BrisaLor createBrisaLor(LandmarkData data) {
		// parseInt does not trim, so " 136" with a leading space or "136 " with a trailing one
		// throws NumberFormatException even though 136 is mapped.
		try {
			// Keys were stored as autoboxed Integer, so the lookup must also be an Integer to
			// match under equals. A Long or a String key would never be found. Integer.parseInt
			// accepts a sign and leading zeros, so "0136" and "+136" both become 136 and select
			// BrisaLorBlock. A null, empty, blank or non-numeric genre id, or one outside the int
			// range, throws NumberFormatException. A null data argument throws
			// NullPointerException instead, which is not caught here.
			String className=(String) classByGenreId.get(Integer.parseInt(data.getGenreId()));
			// A null name means the id parsed but has no entry. Control then leaves the try
			// without any reflection and reaches the final return null.
			if (className != null) {
				// forName resolves the name with this class's defining class loader and runs the
				// target's static initializers on first load. An Error thrown there is not among
				// the caught exceptions and propagates. getConstructor matches only a public
				// constructor whose single parameter type is exactly LandmarkData, so one taking a
				// supertype or extra arguments is not found. newInstance then passes data through
				// as the only argument.
				Constructor constructor=Class.forName(className).getConstructor(new Class[]{LandmarkData.class});
				// the created instance is returned to the caller
				return (BrisaLor) constructor.newInstance(new Object[]{data});
			}
		} catch (NumberFormatException e) {
			// Reached when the genre id is not a plain decimal int. Only the stack trace is
			// printed, and the method returns null.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			// Reached when a name in the table does not resolve to a loadable class. Renaming or
			// moving one of the four classes without editing every matching entry sends the
			// affected ids here, and those calls return null.
			e.printStackTrace();
		} catch (InstantiationException e) {
			// Reached when the named class is abstract and so cannot be constructed through its
			// constructor.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			// Reached when Java access checks refuse the call. One example is a public constructor
			// in a class that is not public, since this factory is in a different package.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			// Every class named in the table must keep a public constructor taking one
			// LandmarkData. Removing it or changing its parameter type sends each id mapped to
			// that class here, and those calls return null.
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Wraps an exception thrown inside the target constructor. printStackTrace also prints
			// the wrapped cause, and the method still returns null.
			e.printStackTrace();
		}
		// Reached for an unmapped genre id and after any caught failure. Callers see the same
		// result in both cases and cannot tell them apart. Runtime exceptions not listed above,
		// such as a failed cast of the created instance, propagate to the caller.
		return null;
	}
}
