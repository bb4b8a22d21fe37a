/*
 * Holds int arrays of resource identifiers together with named positions into them. Each constant
 * named attrsNNIndexK holds K, the position of one entry in the array attrsNN, so a caller pairs
 * the two: attrs05[attrs05Index2] reads 2130968770. Several constants share a value, such as the
 * many Index0 fields, and only the name prefix tells which array they address. Because each index
 * is a static final int set to a literal, javac inlines it into the code that uses it, so a
 * changed value reaches callers only after they are recompiled.
 */
package app.res;

/**
 * Abstract with only static members; it cannot be instantiated directly and serves only to hold
 * the constants.
 */
public abstract class ResourceIds {
    /**
     * Third entry of attrs05, value 2130968770; attrs05 has six entries, so valid positions run
     * from 0 to 5.
     */
    public static final int attrs05Index2 = 2;
    /**
     * Equals 0 like the other Index0 fields; here it addresses attrs15, whose first entry is
     * 16842839.
     */
    public static final int attrs15Index0 = 0;
    public static final int attrs28Index1 = 1;
    /**
     * attrs39 has 30 entries, so positions run from 0 to 29; position 18 holds 2130969465.
     */
    public static final int attrs39Index18 = 18;
    public static final int attrs05Index3 = 3;
    public static final int attrs15Index1 = 1;
    public static final int attrs28Index2 = 2;
    public static final int attrs34Index0 = 0;
    public static final int attrs39Index19 = 19;
    public static final int attrs05Index4 = 4;
    /**
     * Picks the 85th of the 125 entries in attrs15, value 2130969333.
     */
    public static final int attrs15Index84 = 84;
    public static final int attrs28Index3 = 3;
    public static final int attrs34Index1 = 1;
    public static final int attrs39Index20 = 20;
    public static final int attrs05Index5 = 5;
    /**
     * The named attrs15 positions from 114 onward are consecutive up to 124, covering the values
     * 2130969648 to 2130969667.
     */
    public static final int attrs15Index114 = 114;
    public static final int attrs28Index4 = 4;
    public static final int attrs34Index2 = 2;
    public static final int attrs39Index21 = 21;
    public static final int attrs15Index115 = 115;
    public static final int attrs28Index5 = 5;
    public static final int attrs34Index3 = 3;
    public static final int attrs39Index22 = 22;
    public static final int attrs15Index116 = 116;
    public static final int attrs28Index6 = 6;
    public static final int attrs34Index4 = 4;
    public static final int attrs39Index23 = 23;
    /**
     * attrs07 has eight entries and every position from 0 to 7 has a constant here; position 0
     * holds 16842994.
     */
    public static final int attrs07Index0 = 0;
    public static final int attrs15Index117 = 117;
    public static final int attrs28Index7 = 7;
    public static final int attrs39Index24 = 24;
    public static final int attrs07Index1 = 1;
    public static final int attrs15Index118 = 118;
    public static final int attrs28Index8 = 8;
    public static final int attrs39Index25 = 25;
    public static final int attrs07Index2 = 2;
    public static final int attrs15Index119 = 119;
    public static final int attrs28Index9 = 9;
    public static final int attrs39Index26 = 26;
    public static final int attrs07Index3 = 3;
    public static final int attrs15Index120 = 120;
    /**
     * attrs28 has 23 entries and every position from 0 to 22 has a matching attrs28IndexK
     * constant.
     */
    public static final int attrs28Index10 = 10;
    /**
     * attrs37 has 14 entries, and the constants attrs37Index0 to attrs37Index13 cover each of
     * them; position 0 holds 16843044.
     */
    public static final int attrs37Index0 = 0;
    public static final int attrs39Index27 = 27;
    public static final int attrs07Index4 = 4;
    public static final int attrs15Index121 = 121;
    public static final int attrs28Index11 = 11;
    public static final int attrs37Index1 = 1;
    public static final int attrs39Index28 = 28;
    public static final int attrs07Index5 = 5;
    public static final int attrs15Index122 = 122;
    public static final int attrs28Index12 = 12;
    public static final int attrs37Index2 = 2;
    public static final int attrs39Index29 = 29;
    public static final int attrs07Index6 = 6;
    public static final int attrs15Index123 = 123;
    public static final int attrs28Index13 = 13;
    public static final int attrs37Index3 = 3;
    public static final int attrs07Index7 = 7;
    /**
     * 124 is the last valid position of attrs15; reading at 125 would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int attrs15Index124 = 124;
    public static final int attrs28Index14 = 14;
    public static final int attrs37Index4 = 4;
    /**
     * attrs40 has five entries, of which only positions 0 and 4 are named; attrs40[4] is
     * 2130969568.
     */
    public static final int attrs40Index0 = 0;
    public static final int attrs28Index15 = 15;
    public static final int attrs37Index5 = 5;
    public static final int attrs40Index4 = 4;
    /**
     * attrs16 holds a single entry, so 0 is its only valid position.
     */
    public static final int attrs16Index0 = 0;
    public static final int attrs28Index16 = 16;
    public static final int attrs37Index6 = 6;
    public static final int attrs28Index17 = 17;
    public static final int attrs37Index7 = 7;
    /**
     * attrs41 has three entries, covered by positions 0 to 2; position 0 holds 16842964.
     */
    public static final int attrs41Index0 = 0;
    public static final int attrs28Index18 = 18;
    public static final int attrs37Index8 = 8;
    public static final int attrs41Index1 = 1;
    /**
     * The named attrs11 positions start at 1; attrs11[1] is 2130969440 and attrs11[3] is its last
     * entry, 2130969587.
     */
    public static final int attrs11Index1 = 1;
    public static final int attrs18Index0 = 0;
    public static final int attrs28Index19 = 19;
    public static final int attrs37Index9 = 9;
    public static final int attrs41Index2 = 2;
    public static final int attrs11Index2 = 2;
    public static final int attrs18Index1 = 1;
    public static final int attrs28Index20 = 20;
    public static final int attrs37Index10 = 10;
    public static final int attrs11Index3 = 3;
    public static final int attrs18Index2 = 2;
    public static final int attrs28Index21 = 21;
    public static final int attrs37Index11 = 11;
    /**
     * attrs42 has three entries and positions 0 to 2 cover all of them.
     */
    public static final int attrs42Index0 = 0;
    public static final int attrs18Index3 = 3;
    public static final int attrs28Index22 = 22;
    public static final int attrs37Index12 = 12;
    public static final int attrs42Index1 = 1;
    /**
     * attrs12 has four entries, positions 0 to 3; position 0 holds 16843074, a value that also
     * appears in attrs37.
     */
    public static final int attrs12Index0 = 0;
    public static final int attrs37Index13 = 13;
    public static final int attrs42Index2 = 2;
    public static final int attrs12Index1 = 1;
    /**
     * attrs29 has nine entries; positions 1, 5, 7 and 8 select 16843052, 16843056, 2130969371 and
     * 2130969459.
     */
    public static final int attrs29Index1 = 1;
    public static final int attrs12Index2 = 2;
    public static final int attrs29Index5 = 5;
    public static final int attrs38Index0 = 0;
    public static final int attrs12Index3 = 3;
    public static final int attrs29Index7 = 7;
    public static final int attrs38Index1 = 1;
    public static final int attrs29Index8 = 8;
    public static final int attrs38Index2 = 2;
    /**
     * attrs01 has 29 entries; its named positions leave gaps, for example 4 to 6, and end at 28,
     * which selects 2130969601.
     */
    public static final int attrs01Index0 = 0;
    public static final int attrs13Index0 = 0;
    public static final int attrs38Index3 = 3;
    public static final int attrs01Index1 = 1;
    public static final int attrs13Index1 = 1;
    /**
     * attrs24 has nine entries and positions 0 to 8 cover all of them.
     */
    public static final int attrs24Index0 = 0;
    /**
     * attrs30 has three entries; positions 0 and 2 give 16843126 and 2130969323.
     */
    public static final int attrs30Index0 = 0;
    /**
     * attrs38 positions jump from 3 to 10; 10 through 15 select its last six entries, from
     * 16843692 to 2130969566.
     */
    public static final int attrs38Index10 = 10;
    public static final int attrs01Index2 = 2;
    public static final int attrs13Index2 = 2;
    public static final int attrs24Index1 = 1;
    public static final int attrs30Index2 = 2;
    public static final int attrs38Index11 = 11;
    public static final int attrs01Index3 = 3;
    public static final int attrs13Index3 = 3;
    public static final int attrs24Index2 = 2;
    public static final int attrs38Index12 = 12;
    public static final int attrs01Index7 = 7;
    public static final int attrs13Index4 = 4;
    public static final int attrs24Index3 = 3;
    public static final int attrs38Index13 = 13;
    public static final int attrs01Index9 = 9;
    public static final int attrs13Index5 = 5;
    public static final int attrs24Index4 = 4;
    /**
     * attrs32 has two entries, so 0 and 1 are its only valid positions.
     */
    public static final int attrs32Index0 = 0;
    public static final int attrs38Index14 = 14;
    public static final int attrs01Index10 = 10;
    public static final int attrs13Index6 = 6;
    public static final int attrs24Index5 = 5;
    public static final int attrs32Index1 = 1;
    public static final int attrs38Index15 = 15;
    public static final int attrs01Index12 = 12;
    public static final int attrs24Index6 = 6;
    public static final int attrs01Index13 = 13;
    /**
     * attrs14 positions start at 1 and skip 15 and 16; attrs14Index18 reads 2130969196 out of its
     * 21 entries.
     */
    public static final int attrs14Index1 = 1;
    public static final int attrs24Index7 = 7;
    /**
     * attrs33 has 17 entries and positions 0 to 16 cover all of them.
     */
    public static final int attrs33Index0 = 0;
    public static final int attrs39Index0 = 0;
    public static final int attrs01Index14 = 14;
    public static final int attrs14Index2 = 2;
    public static final int attrs24Index8 = 8;
    public static final int attrs33Index1 = 1;
    public static final int attrs39Index2 = 2;
    public static final int attrs01Index15 = 15;
    public static final int attrs14Index3 = 3;
    public static final int attrs33Index2 = 2;
    public static final int attrs39Index3 = 3;
    public static final int attrs01Index17 = 17;
    public static final int attrs14Index4 = 4;
    /**
     * Positions 0 and 3 are the first and last of the four entries in attrs25, 16842931 and
     * 16843137.
     */
    public static final int attrs25Index0 = 0;
    public static final int attrs33Index3 = 3;
    public static final int attrs39Index4 = 4;
    public static final int attrs01Index20 = 20;
    public static final int attrs14Index5 = 5;
    public static final int attrs25Index3 = 3;
    public static final int attrs33Index4 = 4;
    public static final int attrs39Index5 = 5;
    public static final int attrs01Index22 = 22;
    public static final int attrs14Index6 = 6;
    public static final int attrs33Index5 = 5;
    public static final int attrs39Index6 = 6;
    public static final int attrs01Index25 = 25;
    public static final int attrs14Index7 = 7;
    /**
     * attrs26 has two entries, so 0 and 1 cover it.
     */
    public static final int attrs26Index0 = 0;
    public static final int attrs33Index6 = 6;
    public static final int attrs39Index7 = 7;
    public static final int attrs01Index26 = 26;
    public static final int attrs14Index8 = 8;
    public static final int attrs26Index1 = 1;
    public static final int attrs33Index7 = 7;
    public static final int attrs39Index8 = 8;
    public static final int attrs01Index27 = 27;
    public static final int attrs14Index9 = 9;
    public static final int attrs33Index8 = 8;
    public static final int attrs39Index9 = 9;
    public static final int attrs01Index28 = 28;
    public static final int attrs14Index10 = 10;
    /**
     * attrs27 has six entries, covered by positions 0 to 5.
     */
    public static final int attrs27Index0 = 0;
    public static final int attrs33Index9 = 9;
    public static final int attrs39Index10 = 10;
    public static final int attrs14Index11 = 11;
    public static final int attrs27Index1 = 1;
    public static final int attrs33Index10 = 10;
    public static final int attrs39Index11 = 11;
    /**
     * attrs02 holds one entry, so this is its only valid position.
     */
    public static final int attrs02Index0 = 0;
    public static final int attrs14Index12 = 12;
    public static final int attrs27Index2 = 2;
    public static final int attrs33Index11 = 11;
    public static final int attrs39Index12 = 12;
    public static final int attrs14Index13 = 13;
    public static final int attrs27Index3 = 3;
    public static final int attrs33Index12 = 12;
    public static final int attrs39Index13 = 13;
    /**
     * attrs03 holds one entry, 16843071, so 0 is its only valid position.
     */
    public static final int attrs03Index0 = 0;
    public static final int attrs14Index14 = 14;
    public static final int attrs27Index4 = 4;
    public static final int attrs33Index13 = 13;
    public static final int attrs39Index14 = 14;
    public static final int attrs14Index17 = 17;
    public static final int attrs27Index5 = 5;
    public static final int attrs33Index14 = 14;
    public static final int attrs39Index15 = 15;
    public static final int attrs14Index18 = 18;
    public static final int attrs33Index15 = 15;
    public static final int attrs39Index16 = 16;
    /**
     * attrs05Index0 and attrs28Index0 both equal 0 but index different arrays; the name is the
     * only thing that distinguishes them.
     */
    public static final int attrs05Index0 = 0;
    public static final int attrs28Index0 = 0;
    public static final int attrs33Index16 = 16;
    public static final int attrs39Index17 = 17;

    /**
     * 29 entries in ascending order; five of its values, including the first two, also appear in
     * attrs05.
     */
    public static final int[] attrs01 = { 2130968642, 2130968649, 2130968650, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968875, 2130968899, 2130968900, 2130968933, 2130969040, 2130969047, 2130969053, 2130969054, 2130969058, 2130969072, 2130969095, 2130969215, 2130969306, 2130969356, 2130969373, 2130969374, 2130969465, 2130969469, 2130969588, 2130969601 };

    /**
     * Its single entry, 16842931, is also the first entry of attrs25.
     */
    public static final int[] attrs02 = { 16842931 };

    public static final int[] attrs03 = { 16843071 };

    /**
     * Empty array with length zero: any indexed read throws ArrayIndexOutOfBoundsException, and a
     * loop over it runs no iterations.
     */
    public static final int[] attrs04 = { };

    public static final int[] attrs05 = { 2130968642, 2130968649, 2130968770, 2130969040, 2130969469, 2130969601 };

    public static final int[] attrs06 = { 2130968958, 2130969078 };

    public static final int[] attrs07 = { 16842994, 2130968700, 2130968701, 2130969203, 2130969204, 2130969302, 2130969423, 2130969426 };

    /**
     * Same six values in the same order as attrs35, but a separate array object, so attrs08 ==
     * attrs35 is false while Arrays.equals returns true.
     */
    public static final int[] attrs08 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    public static final int[] attrs09 = { 16842960, 16843161 };

    public static final int[] attrs10 = { 16843161, 16843849, 16843850, 16843851 };

    public static final int[] attrs11 = { 16843033, 2130969440, 2130969586, 2130969587 };

    public static final int[] attrs12 = { 16843074, 2130969582, 2130969583, 2130969584 };

    public static final int[] attrs13 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

    /**
     * 21 entries; four of them, 2130969019, 2130969028, 2130969517 and 2130969566, also end
     * attrs38, sitting at positions 15, 16, 19 and 20 here and at 12 to 15 there.
     */
    public static final int[] attrs14 = { 16842804, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968912, 2130968913, 2130968914, 2130968915, 2130968917, 2130968918, 2130968919, 2130968920, 2130968988, 2130969019, 2130969028, 2130969122, 2130969196, 2130969517, 2130969566 };

    /**
     * 125 entries, indices 0 to 124, in ascending order, with two values below 2130968576 at the
     * front; the named positions are 0, 1, 84 and 114 to 124.
     */
    public static final int[] attrs15 = { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968610, 2130968615, 2130968616, 2130968617, 2130968618, 2130968635, 2130968675, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968703, 2130968704, 2130968725, 2130968734, 2130968783, 2130968784, 2130968785, 2130968787, 2130968788, 2130968789, 2130968790, 2130968807, 2130968809, 2130968820, 2130968847, 2130968890, 2130968895, 2130968896, 2130968902, 2130968907, 2130968924, 2130968925, 2130968929, 2130968930, 2130968932, 2130969053, 2130969070, 2130969199, 2130969200, 2130969201, 2130969202, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969333, 2130969334, 2130969335, 2130969355, 2130969357, 2130969378, 2130969380, 2130969381, 2130969382, 2130969399, 2130969402, 2130969404, 2130969405, 2130969437, 2130969438, 2130969481, 2130969540, 2130969542, 2130969543, 2130969544, 2130969546, 2130969547, 2130969548, 2130969549, 2130969555, 2130969556, 2130969603, 2130969604, 2130969606, 2130969607, 2130969648, 2130969658, 2130969659, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969667 };

    public static final int[] attrs16 = { 2130968622 };

    public static final int[] attrs17 = { 16843173, 16843551, 16844359, 2130968623, 2130969118 };

    public static final int[] attrs18 = { 16843015, 2130968698, 2130968705, 2130968706 };

    public static final int[] attrs19 = { 2130968632, 2130968633, 2130968659, 2130968782, 2130968916, 2130969034, 2130969436, 2130969570 };

    public static final int[] attrs20 = { 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026 };

    public static final int[] attrs21 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969018, 2130969027, 2130969028, 2130969029, 2130969631 };

    public static final int[] attrs22 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static final int[] attrs23 = { 16843173, 16844052 };

    public static final int[] attrs24 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968900, 2130968905, 2130969266, 2130969418 };

    public static final int[] attrs25 = { 16842931, 16842996, 16842997, 16843137 };

    public static final int[] attrs26 = { 16843436, 16843437 };

    public static final int[] attrs27 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

    /**
     * 23 entries, indices 0 to 22; the first thirteen values are below 2130968576 and the rest are
     * above it.
     */
    public static final int[] attrs28 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968624, 2130968831, 2130969065, 2130969066, 2130969314, 2130969416, 2130969609 };

    public static final int[] attrs29 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969371, 2130969459 };

    public static final int[] attrs30 = { 16843126, 16843465, 2130969323 };

    public static final int[] attrs31 = { 2130969448 };

    public static final int[] attrs32 = { 2130969325, 2130969331 };

    public static final int[] attrs33 = { 16842970, 16843039, 16843296, 16843364, 2130968763, 2130968823, 2130968883, 2130969036, 2130969067, 2130969127, 2130969375, 2130969376, 2130969397, 2130969398, 2130969464, 2130969473, 2130969650 };

    public static final int[] attrs34 = { 16842930, 16843126, 16843131, 16843362, 2130969356 };

    /**
     * Same contents as attrs08, held in a separate array.
     */
    public static final int[] attrs35 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    /**
     * One entry, 16843161, which is also the last entry of attrs09 and the first entry of attrs10.
     */
    public static final int[] attrs36 = { 16843161 };

    public static final int[] attrs37 = { 16843044, 16843045, 16843074, 2130969422, 2130969439, 2130969477, 2130969478, 2130969482, 2130969576, 2130969577, 2130969578, 2130969614, 2130969621, 2130969622 };

    public static final int[] attrs38 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969019, 2130969028, 2130969517, 2130969566 };

    /**
     * 30 entries; constants exist for positions 0 and 2 to 29, and position 29 holds 2130969600.
     */
    public static final int[] attrs39 = { 16842927, 16843072, 2130968699, 2130968771, 2130968772, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130969215, 2130969216, 2130969259, 2130969267, 2130969303, 2130969304, 2130969356, 2130969465, 2130969467, 2130969468, 2130969588, 2130969592, 2130969593, 2130969594, 2130969595, 2130969596, 2130969597, 2130969599, 2130969600 };

    public static final int[] attrs40 = { 16842752, 16842970, 2130969327, 2130969330, 2130969568 };

    public static final int[] attrs41 = { 16842964, 2130968651, 2130968652 };

    /**
     * Three entries, addressed by attrs42Index0 to attrs42Index2.
     */
    public static final int[] attrs42 = { 16842960, 16842994, 16842995 };
}
