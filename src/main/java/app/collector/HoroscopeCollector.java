/*
 * Turns the user's birthday and the stored daily fortune data from ZodiacFortune into numbers for
 * the love, money and work grades and the overall ranking, plus the zodiac sign as a string.
 * loadVariable dispatches each name to its own update method, and each reads the birthday afresh
 * from UserProfile with Long.MIN_VALUE as the not-set marker. The fortune-based methods first
 * require hasRecentFortune, then a birthday, then a found entry; a failure at any step stores null
 * instead of a number.
 */
package app.collector;

import android.content.Context;

import app.db.ZodiacFortune;
import app.model.UserProfile;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.data.FortuneDescription;

class HoroscopeCollector extends AbstractDataCollector {
  private Context context;

  HoroscopeCollector(Context context) {
    this.context = context;
    addVariable(ValueType.Number, "Horoscope");
    addVariable(ValueType.Number, "HoroscopeMoney");
    addVariable(ValueType.Number, "HoroscopeWork");
    addVariable(ValueType.Number, "HoroscopeLove");
    addVariable(ValueType.String, "AstrologicalSign");
  }

  /**
   * The sign needs only a birthday, not a recent fortune, so it can be filled even when fortune
   * data is missing.
   */
  private void updateAstrologicalSign() {
    long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
    if (birthday == Long.MIN_VALUE) {
      putString("AstrologicalSign", null);
    } else {
      String zodiac = ZodiacFortune.getZodiacSign(context, birthday);
      putString("AstrologicalSign", zodiac);
    }
  }

  private void updateHoroscopeLove() {
    if (!ZodiacFortune.hasRecentFortune(context)) {
      DebugLog.logError("FortuneCollector","Today's fortune not found");
      putNumber("HoroscopeLove", null);
      return;
    }

    long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
    if (birthday == Long.MIN_VALUE) {
      putNumber("HoroscopeLove", null);
    } else {
      FortuneDescription fortune = ZodiacFortune.getFortune(
          context, birthday, FortuneDescription.FortuneCategory.Love);
      if (fortune != null) {
        // The integer grade is widened to float because numeric variables are stored as Float.
        putNumber("HoroscopeLove", (float) fortune.getGrade());
      } else {
        putNumber("HoroscopeLove", null);
      }
    }
  }

  private void updateHoroscopeMoney() {
    if (!ZodiacFortune.hasRecentFortune(context)) {
      DebugLog.logError("FortuneCollector","Today's fortune not found");
      putNumber("HoroscopeMoney", null);
      return;
    }

    long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
    if (birthday == Long.MIN_VALUE) {
      putNumber("HoroscopeMoney", null);
    } else {
      FortuneDescription fortune = ZodiacFortune.getFortune(
          context, birthday, FortuneDescription.FortuneCategory.Money);
      if (fortune != null) {
        putNumber("HoroscopeMoney", (float) fortune.getGrade());
      } else {
        putNumber("HoroscopeMoney", null);
      }
    }
  }

  private void updateHoroscopeWork() {
    if (!ZodiacFortune.hasRecentFortune(context)) {
      DebugLog.logError("FortuneCollector","Today's fortune not found");
      putNumber("HoroscopeWork", null);
      return;
    }

    long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
    if (birthday == Long.MIN_VALUE) {
      putNumber("HoroscopeWork", null);
    } else {
      // Work reads the Business category, while Love and Money use their own categories.
      FortuneDescription fortune = ZodiacFortune.getFortune(
          context, birthday, FortuneDescription.FortuneCategory.Business);
      if (fortune != null) {
        putNumber("HoroscopeWork", (float) fortune.getGrade());
      } else {
        putNumber("HoroscopeWork", null);
      }
    }
  }

  @Override
  void loadVariable(String name, String... options) {
    // Names not matched by any case fall through the switch and store nothing.
    switch (name) {
    case "AstrologicalSign":
      updateAstrologicalSign();
      break;
    case "HoroscopeLove":
      updateHoroscopeLove();
      break;
    case "HoroscopeMoney":
      updateHoroscopeMoney();
      break;
    case "HoroscopeWork":
      updateHoroscopeWork();
      break;
    case "Horoscope":
      updateHoroscope(options);
      break;
    }
  }

  /**
   * The first option selects the ranking kind and is passed back with every stored value; with no
   * options the method only logs and stores nothing.
   */
  void updateHoroscope(String... options) {
    if (options.length < 1) {
      DebugLog.logError("FortuneCollector", "Unexpected schedule option count:" + options.length);
      return;
    }
    String optNum = options[0];

    if (!ZodiacFortune.hasRecentFortune(context)) {
      DebugLog.logError("FortuneCollector", "Today's fortune not found");
      putNumber("Horoscope", null, optNum);
      return;
    }

    // Currently only "0" is supported
    if (optNum.equals("0")) {
      long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
      if (birthday == Long.MIN_VALUE) {
        putNumber("Horoscope", null, optNum);
      } else {
        // A ranking of -1 from getRanking is treated as no ranking and stored as null; any other
        // value is stored as a float, so rank 3 becomes 3.0.
        int ranking = ZodiacFortune.getRanking(context, birthday);
        if (ranking != -1) {
          putNumber("Horoscope", (float) ranking, optNum);
        } else {
          putNumber("Horoscope", null, optNum);
        }
      }
    }
  }
}
