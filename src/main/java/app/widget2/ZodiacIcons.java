/*
 * Static lookup table built once at class load, pairing each of the twelve zodiac sign names with
 * a drawable id. getZodiacIcons hands every caller the same shared Map.
 */
package app.widget2;

import java.util.Map;

import app.tuples.PairFactory;

import app.collections.MapUtils;

public abstract class ZodiacIcons {
  // Japanese zodiac sign name -> drawable resource id
  private static final Map zodiacIcons =
      MapUtils.mapOf(
          PairFactory.to("牡羊座", 0x7f080240),
          PairFactory.to("牡牛座", 0x7f080249),
          PairFactory.to("双子座", 0x7f080243),
          PairFactory.to("蟹座", 0x7f080241),
          PairFactory.to("獅子座", 0x7f080244),
          PairFactory.to("乙女座", 0x7f08024a),
          PairFactory.to("天秤座", 0x7f080245),
          PairFactory.to("蠍座", 0x7f080248),
          PairFactory.to("射手座", 0x7f080247),
          PairFactory.to("山羊座", 0x7f080242),
          PairFactory.to("水瓶座", 0x7f08023f),
          PairFactory.to("魚座", 0x7f080246)
      );

  /**
   * Returns the field itself, not a copy; Map.get yields null for any name outside the twelve
   * keys.
   */
  public static final Map getZodiacIcons() {
    return zodiacIcons;
  }
}
