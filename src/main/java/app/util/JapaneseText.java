package app.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class JapaneseText {

  private static final Pattern hourPhrasePattern = Pattern.compile("(\\d{1,2}時(?:半|過ぎ|間後|間前)+)\\p{InCJKUnifiedIdeographs}");
  private static final Pattern hoursSpanPattern = Pattern.compile("(\\d{1,2}時間)(?!半|過ぎ|後|前)\\p{InCJKUnifiedIdeographs}");
  private static final Pattern hourPattern = Pattern.compile("(\\d{1,2}時)(?!半|過ぎ|間後|間前|間)\\p{InCJKUnifiedIdeographs}");
  private static final Pattern minutePattern = Pattern.compile("(\\d{1,2}分)(?!後|前)\\p{InCJKUnifiedIdeographs}");

  private static final String textCharRanges;

  private static final Map smallKanaMap = new HashMap();

  static {
    char[] smallKanas = "ぁぃぅぇぉゃゅょっァィゥェォャュョッｧｨｩｪｫｬｭｮｯ".toCharArray();
    char[] largeKanas = "あいうえおやゆよつアイウエオヤユヨツｱｲｳｴｵﾔﾕﾖﾂ".toCharArray();
    for (int i = 0; i < smallKanas.length; i++) {
      smallKanaMap.put(smallKanas[i], largeKanas[i]);
    }
  }

  static {
    StringBuilder sb = new StringBuilder();
    sb.append("\u0000-\u00FF") // Latin-1
      .append("\u0300-\u03FF") // ギリシア文字・コプト文字
      .append("\u0300-\u04FF") // キリル文字
      .append("\u2000-\u26FF") // 一般句読点・上付き/下付き・記号
      .append("\u3000-\u30FF") // CJK記号・ひらがな・カタカナ
      .append("\u3200-\u33FF") // 囲みCJK文字・月, CJK互換用文字
      .append("\u4e00-\u9FFF") // CJK統合漢字
      .append("\uF900-\uFAFF") // CJK互換
      .append("\uFF00-\uFFFF") // 半角・全角形
    ;
    textCharRanges = sb.toString();
  }

  /** The text as typed, in NFKC form: full-width letters and digits and half-width kana unified. */
  public static String normalize(String text) {
    return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFKC);
  }

  public static String toKatakanaIfHiragana(String messageText) {
    if (messageText == null) {
      return null;
    }

    return isHiraganaOnly(messageText) ? hiraganaToKatakana(messageText) : messageText;
  }

  public static String removeUnsupportedChars(String messageText) {
    // 対応範囲外の文字を除去
    return messageText.replaceAll("[^(" + textCharRanges + ")]+", "");
  }

  /**
   * @return 「開催中」「今日」「明日」「今週」「週末」「来週以降」
   */
  public static String relativeWeekLabel(long date) {
    // 今日
    Calendar today = Calendar.getInstance();
    DateUtils.clearTimeOfDay(today);

    // 対象日
    Calendar target = Calendar.getInstance();
    target.setTimeInMillis(date);
    DateUtils.clearTimeOfDay(target);

    long diffDay = (target.getTimeInMillis() - today.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1);

    int w = (int)diffDay / 7;

    int t = today.get(Calendar.DAY_OF_WEEK);
    if (((diffDay % 7) + t) > 7) {
      w++;
    }

    int td = target.get(Calendar.DAY_OF_WEEK);

    String result;
    if (diffDay < 0) {
      result = "開催中";
    } else if (diffDay == 0) {
      result = "今日";
    } else if (diffDay == 1) {
      result = "明日";
    } else if (w == 0) {
      result = td == Calendar.SATURDAY ? "週末" : "今週";
    } else if (w == 1 && td == Calendar.SUNDAY && t != Calendar.SUNDAY) {
      result = "週末";
    } else {
      result = "来週以降";
    }

    return result;
  }

  public static String relativeDayLabel(long date) {
    // 基準日（今日）
    Calendar base = Calendar.getInstance();
    base.set(Calendar.HOUR_OF_DAY, 23);
    base.set(Calendar.MINUTE, 59);
    base.set(Calendar.SECOND, 59);
    base.set(Calendar.MILLISECOND, 999);

    long diffInDays = (base.getTimeInMillis() - date) / TimeUnit.DAYS.toMillis(1);

    String dateLabel;
    if (diffInDays == 0) {
      dateLabel = "今日";
    } else if (diffInDays == 1) {
      dateLabel = "昨日";
    } else if (diffInDays == 2) {
      dateLabel = "一昨日";
    } else {
      base.setTimeInMillis(date);
      dateLabel = base.get(Calendar.MONTH) + 1 + "月" + base.get(Calendar.DAY_OF_MONTH) + "日に";
    }

    return dateLabel;
  }

  public static String relativeDate(long date, String format) {
    return formatRelativeDate(date, format, Arrays.asList(0, 1, -1, -2));
  }

  public static String formatRelativeDate(long date, String format, List daylist) {
    // 今日
    Calendar today = Calendar.getInstance();
    DateUtils.clearTimeOfDay(today);

    // 対象日
    Calendar target = Calendar.getInstance();
    target.setTimeInMillis(date);
    DateUtils.clearTimeOfDay(target);

    // today を基準に何日後か
    int diffDay = (int)((target.getTimeInMillis() - today.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));

    String day = null;
    if (diffDay == 0 && daylist.contains(diffDay)) {
      day = "今日";
    } else if (diffDay == -1 && daylist.contains(diffDay)) {
      day = "昨日";
    } else if (diffDay == -2 && daylist.contains(diffDay)) {
      day = "一昨日";
    } else if (diffDay == 1 && daylist.contains(diffDay)) {
      day = "明日";
    }

    // 相対指定できないときは日時
    if (day == null) {
      day = new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    return day;
  }

  public static String addPauseAfterTime(String messageText) {
    Matcher matcher =  hourPhrasePattern.matcher(messageText);
    if (matcher.find()) {
      messageText = messageText.replace(matcher.group(1), matcher.group(1) + "、");
    } else {
      matcher =  hoursSpanPattern.matcher(messageText);
      if (matcher.find()) {
        messageText = messageText.replace(matcher.group(1), matcher.group(1) + "、");
      } else {
        matcher =  hourPattern.matcher(messageText);
        if (matcher.find()) {
          messageText = messageText.replace(matcher.group(1), matcher.group(1) + "、");
        } else {
          matcher =  minutePattern.matcher(messageText);
          if (matcher.find()) {
            messageText = messageText.replace(matcher.group(1), matcher.group(1) + "、");
          }
        }
      }
    }
    return messageText;
  }

  public static String formatTime(Context context, long date) {
    return formatTimeWithPeriod(context, date, false);
  }

  public static String formatTimeWithPeriod(Context context, long date, boolean isAmPmDisplay) {
    StringBuilder sb = new StringBuilder();
    boolean isJapanese = isJapaneseLocale();

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(date);
    int apm = calendar.get(Calendar.AM_PM);
    if (isAmPmDisplay) {
      sb.append(isJapanese ? (apm == Calendar.AM ? "午前" : "午後") : (apm == Calendar.AM ? "AM" : "PM"));
    }
    int hour = calendar.get(Calendar.HOUR);
    if (hour == 0) {
      hour = 12;
    }
    int minute = calendar.get(Calendar.MINUTE);
    sb.append(hour);
    if (isJapanese) {
      sb.append("時"); 
      if (minute != 0) {
        sb.append(minute).append("分"); 
      }
    } else {
      if (minute == 0) {
        sb.append(" o'clock"); 
      } else {
        sb.append(":").append(minute < 10 ? "0" : "").append(minute); 
      }
    }

    return sb.toString();
  }

  public static boolean isJapaneseLocale() {
    return Locale.JAPAN.equals(Locale.getDefault()) //
      || Locale.JAPANESE.equals(Locale.getDefault());
  }

  public static boolean isHiraganaOnly(String text) {
    if (text == null) {
      return false;
    }

    StringBuilder stringBuilder = new StringBuilder(text);
    for (int i = 0; i < stringBuilder.length(); i++) {
      char c = stringBuilder.charAt(i);
      if (!((c >= '\u3041' && c <= '\u3093') // ぁ~ん
        || c == '\u30FC' // ー
        )) {
        return false;
      }
    }

    return true;
  }

  private static Character intToCharacter(int i) {
    return (char) i;
  }

  private static void appendLargeKana(StringBuilder sb, Character c) {
    Character largeKana = (Character) smallKanaMap.get(c);
    sb.append(largeKana == null ? c : largeKana);
  }

  public static String matchKnownName(Context context, String name) {
    String[] knownNames = context.getResources().getStringArray(ResourceIds.stationListRes);

    String result = name;
    result = result.replaceAll("[\\(（\\[［].*?[\\)）\\]］]", ""); // 括弧内を除去
    result = result.replaceFirst("[@＠\\(（\\[［「『※\\*].*", ""); // 記号以降を除去
    result = result.replaceAll("[★＿_#＃\\$＄\\\\￥]", ""); // 記号を除去
    result = result.replaceFirst(
        "[ 　]*" +
        "(([0-1]?[0-9]|2[0-3])|([０-１]?[０-９]|２[０-３]))" + // 00-23
        "[:：]" +
        "([0-5][0-9]|[０-５][０-９])" + // 00-59
        "[ 　]?[-～－~―][ 　]?" +
        "(([0-1]?[0-9]|2[0-3])|([０-１]?[０-９]|２[０-３]))" + // 00-23
        "[:：]" +
        "([0-5][0-9]|[０-５][０-９])" + // 00-59
        "[ 　]*", ""); // 時刻を除去

    for (String knownName : knownNames) {
      if (result.toUpperCase().endsWith(knownName.toUpperCase())) {
        result = knownName;
        break;
      }
    }

    return result;
  }

  public static String toLargeKana(String str) {
    StringBuilder sb = new StringBuilder();

    str.chars().mapToObj(i -> intToCharacter(i)).forEach(c -> {
      appendLargeKana(sb, c);
    });

    return sb.toString();
  }

  // ひらがな ぁ(U+3041)～ん(U+3093) = [12353,12435] をカタカナに変換する
  public static String hiraganaToKatakana(String text) {
    if (text == null) {
      return null;
    }

    StringBuilder stringBuilder = new StringBuilder(text);
    for (int i = 0; i < stringBuilder.length(); i++) {
      int c = stringBuilder.charAt(i);
      if (c >= 12353 && c <= 12435) {
        stringBuilder.setCharAt(i, (char)(c + (12449 - 12353)));
      }
    }

    return stringBuilder.toString();
  }

  public static String katakanaToHiragana(String src) {
    // 文字列をStringBufferに格納する。
    StringBuffer strBuf = new StringBuffer(src);

    // 文字列の文字数分ループする。
    for(int idx = 0; idx < strBuf.length(); idx++){
      int codePoint = strBuf.charAt(idx);

      // カタカナの場合以下の処理に入る。
      if (codePoint >= 12449 && codePoint <= 12531) {
        // Unicodeの差分を計算しひらがなに変換する。
        strBuf.setCharAt(idx, (char) (codePoint - (12449 - 12353)));
      } else if (codePoint == 12533) {
        // ヵ→か
        strBuf.setCharAt(idx, '\u304B');
      } else if (codePoint == 12534) {
        // ヶ→け
        strBuf.setCharAt(idx, '\u3051');
      } else if (codePoint == 12532) {
        // ヴ→う゛
        strBuf.setCharAt(idx, '\u3046');
        // 追加する文字の位置へ進める。
        idx++;
        // ゛を追加する。
        strBuf.insert(idx, '\u309B');
      }
    }
    return strBuf.toString();
  }
}
