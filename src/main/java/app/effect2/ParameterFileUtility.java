/*
 * Reads effect parameter files from the app's private "effect" directory and turns each into a
 * Preset with an EffectConfig attached as its listener. loadAllParameters clears PresetRegistry,
 * lists the plain files with listParameterFiles, parses each with loadParameter and registers the
 * result, skipping any file that fails with IllegalArgumentException. The format is positional:
 * loadParameter reads a fixed sequence of value lines through readValueLine, so adding, removing
 * or reordering a field means changing this read order. readValueLine skips blank and comment-only
 * lines and updates the static lineNumber and lastLine, which the error message uses to point at
 * the line that failed to parse.
 */
package app.effect2;

import android.content.Context;
import android.util.Log;

import app.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * エフェクトパラメータファイルの読み込み
 */

public abstract class ParameterFileUtility {


    /**
     * HSLをRGBに変換.
     * @param h Hue は0～360の値を取る.
     * @param s Saturation は0～100の値を取る.
     * @param l Lightness は0～100の値を取る.
     * @return {@link float[]} Red, Green, Blue の値は0～255の値に相当する.
     */
    private static float[] hslToRgb(float h, float s, float l) {
        // Channels start at 0, so a hue below 0 or above 360 matches no sector below and yields
        // black.
        float[] rgb = {0, 0, 0};
        float max, min;
        // A hue of exactly 360 is the same colour as 0, so it is folded into the first sector.
        float t = (h == 360)? 0: h;
        // max and min are the brightest and darkest channel on the 0..255 scale (100 * 2.55 =
        // 255); for example s=100, l=50 takes the else branch and gives max 255, min 0, while
        // s=100, l=25 gives max 127.5, min 0.
        if (l < 50) {
            max = (float)((l + l * (s / 100)) * 2.55);
            min = (float)((l - l * (s / 100)) * 2.55);
        } else {
            max = (float)((l + (100 - l) * (s / 100)) * 2.55);
            min = (float)((l - (100 - l) * (s / 100)) * 2.55);
        }
        // Each 60-degree sector holds one channel at max, one at min and interpolates the third;
        // for example h=90 with max 255, min 0 gives red (120-90)/60*255 = 127.5, green 255, blue
        // 0.
        if (t < 60)  {
            rgb[0] = max;
            rgb[1] = t / 60 * (max - min) + min;
            rgb[2] = min;
        } else if (60 <= t && t < 120) {
            rgb[0] = (120 - t) / 60 * (max - min) + min;
            rgb[1] = max;
            rgb[2] = min;
        } else if (120 <= t && t < 180) {
            rgb[0] = min;
            rgb[1] = max;
            rgb[2] = ((t - 120) / 60) * (max - min) + min;
        } else if (180 <= t && t < 240) {
            rgb[0] = min;
            rgb[1] = (240 - t) / 60 * (max - min) + min;
            rgb[2] = max;
        } else if (240 <= t && t < 300) {
            rgb[0] = (t - 240) / 60 * (max - min) + min;
            rgb[1] = min;
            rgb[2] = max;
        } else if (300 <=t && t <360) {
            rgb[0] = max;
            rgb[1] = min;
            rgb[2] = (360 - t) / 60 * (max - min) + min;
        }
        // Rounding turns 127.5 into 128; the clamps keep every channel within 0..255 even when s
        // or l lie outside 0..100.
        rgb[0] = Math.round(rgb[0]);
        rgb[1] = Math.round(rgb[1]);
        rgb[2] = Math.round(rgb[2]);
        if (rgb[0] < 0) rgb[0] = 0;
        else if (rgb[0] > 255) rgb[0] = 255;
        if (rgb[1] < 0) rgb[1] = 0;
        else if (rgb[1] > 255) rgb[1] = 255;
        if (rgb[2] < 0) rgb[2] = 0;
        else if (rgb[2] > 255) rgb[2] = 255;
        return rgb;
    }

    /**
     * UIエフェクトパラメータを格納するディレクトリのパス
     */
    private static String getEffectDirectory(Context context) {
        // The File is turned into its path string before "/effect" is appended.
        return context.getFilesDir() + "/effect";
    }


    /**
     * 鏡文字モード名を鏡文字モードの値に変換する.
     * @param shape 鏡文字モード名
     * @return 鏡文字モードの値
     */
    private static int parseMirrorMode(String shape) {
        // Any other name, including a different letter case, falls through to 0, the same value as
        // "none".
        int mode = 0;
        if (shape.equals("none")) {
            mode = 0;
        } else if (shape.equals("repetition")) {
            mode = 1;
        } else if (shape.equals("mirror")) {
            mode = 2;
        }
        return mode;
    }

    /**
     * 角度パラメータを格納するクラス
     */
    private static class AngleRange {
        public final int mode;
        public final String kind;
        public final boolean enabled;
        public final float startAngle;
        public final float endAngle;

        /**
         * values holds mode, start, end, kind and enabled in that column order.
         */
        public AngleRange(String[] values, boolean isDegreeValue) {
            mode = Integer.parseInt(values[0]);
            // With mode 0 only the first column is read, so a line holding just "0" is accepted;
            // the range then spans a full turn, 6.2831855f being 2π as a float, or 0..1 when the
            // values are not angles.
            if (mode == 0) {
                startAngle = 0;
                endAngle = isDegreeValue ? 6.2831855f : 1f;
                kind = "none";
                enabled = false;
            } else {
                if (isDegreeValue) {
                    // 度をラジアンに変換
                    startAngle = Float.parseFloat(values[1]) / 360f * (float)Math.PI * 2;
                    endAngle = Float.parseFloat(values[2]) / 360f * (float)Math.PI * 2;
                } else {
                    startAngle = Float.parseFloat(values[1]);
                    endAngle = Float.parseFloat(values[2]);
                }
                kind = values[3].trim();
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text gives false.
                enabled = Boolean.parseBoolean(values[4].trim());
            }
        }
    }

    /**
     * イルミネーションエフェクトのパラメータを格納するクラス
     */
    private static class BandParam {
        public final int mode;
        public final String shape;
        public final String name;
        public final int count;
        public final float value;
        public final float step;
        public final float minValue;
        public final float maxValue;
        public final float gain;

        /**
         * Expects nine comma-separated columns; Float.parseFloat ignores surrounding spaces, but
         * Integer.parseInt does not, so the integer column is trimmed first.
         */
        public BandParam(String[] values) {
            mode = Integer.parseInt(values[0]);
            value = Float.parseFloat(values[1]);
            step = Float.parseFloat(values[2]);
            minValue = Float.parseFloat(values[3]);
            maxValue = Float.parseFloat(values[4]);
            name = values[5].trim();
            shape = values[6].trim();
            count = Integer.parseInt(values[7].trim());
            gain = Float.parseFloat(values[8]);
        }
    }


    /**
     * イルミネーションエフェクトのレイヤパラメータを格納するクラス
     */
    private static class LayerParam {
        public final int mode;
        public final String shape;
        public final String name;
        public final int count;
        public final float value;
        public final float step;
        public final float minValue;
        public final float maxValue;
        public final boolean enabled;
        public final float speed;
        public final boolean reverse;
        public final float scale;
        public final int repeat;
        public final float gain;

        /**
         * Expects fourteen comma-separated columns in this order; integer and boolean columns are
         * trimmed, float columns need no trim.
         */
        public LayerParam(String[] values) {
            mode = Integer.parseInt(values[0]);
            value = Float.parseFloat(values[1]);
            step = Float.parseFloat(values[2]);
            minValue = Float.parseFloat(values[3]);
            maxValue = Float.parseFloat(values[4]);
            name = values[5].trim();
            shape = values[6].trim();
            count = Integer.parseInt(values[7].trim());
            enabled = Boolean.parseBoolean(values[8].trim());
            speed = Float.parseFloat(values[9]);
            reverse = Boolean.parseBoolean(values[10].trim());
            scale = Float.parseFloat(values[11]);
            repeat = Integer.parseInt(values[12].trim());
            gain = Float.parseFloat(values[13]);
        }
    }


    /**
     * Shared by every loadParameter call; lineNumber counts every physical line read, comments and
     * blanks included, and lastLine keeps the raw text of the latest line, comment part included.
     */
    private static int lineNumber;
    private static String lastLine;


    /**
     * ディレクトリに配置されている UIエフェクト・パラメータ ファイルの一覧を得る.
     *
     * @param context コンテキスト
     * @return パラメータ・ファイル名リスト
     */
    public static List listParameterFiles(Context context) {
        List list = new ArrayList<>();
        String path = getEffectDirectory(context);
        File file = new File(path);
        // listFiles returns null when the directory is absent or cannot be read, which leaves the
        // list empty; its order is not defined, so registration order follows it.
        File[] files = file.listFiles();
        DebugLog.debugLog("ParameterFileUtility", "getParameterList() files " + Arrays.toString(files));
        if (null != files) {
            for (File f: files) {
                // Subdirectories are left out; only plain files count as parameter files.
                if (f.isFile()) {
                    list.add(f.getName());
                }
            }
        }
        return list;
    }


    /**
     * プリセットファイルを読み込んで、プリセットを登録する.
     * @param context コンテキスト
     */
    public static void loadAllParameters(Context context) {
        // Clearing first means the registry afterwards holds only presets that loaded in this
        // pass, and is empty if every file fails.
        PresetRegistry.clear();
        List<String> files = listParameterFiles(context);
        for (String f: files) {
            try {
                // Parse and I/O failures arrive here as IllegalArgumentException, so one bad file
                // does not stop the others from loading.
                Preset preset = loadParameter(context, f);
                PresetRegistry.register(preset);
            } catch(IllegalArgumentException e) {
                // ファイル形式不正の場合は読み飛ばす
            }
        }
    }

    /**
     * UIエフェクト・パラメータ・ファイルを読み込む.
     * @param context コンテキスト
     * @param fileName パラメータ・ファイル名
     * @return プリセット
     */
    public static Preset loadParameter(Context context, String fileName) {
        Preset preset = null;
        BufferedReader bufferedReader = null;
        try {
            String path = getEffectDirectory(context);
            File file = new File(path, fileName);
            FileReader fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            // パラメータ読み込み処理
            DebugLog.debugLog("ParameterFileUtility", "loadParameter(" + fileName + ")");
            // Reset per file so error messages report positions within this file.
            lineNumber = 0;
            // If the file ends early, readValueLine returns null; boolean fields then read as
            // false, while numeric fields and split calls throw and reach the catch below.
            boolean autoColor = Boolean.parseBoolean(readValueLine(bufferedReader));
            // データ配列のレイヤとデータ数
            String[] strings = readValueLine(bufferedReader).split(",");
            int layerCount = Integer.parseInt(strings[0].trim());
            int count = Integer.parseInt(strings[1].trim());
            float[] size = new float[3];
            strings = readValueLine(bufferedReader).split(",");
            for (int i = 0; i < size.length; i++) {
                size[i] = Float.parseFloat(strings[i]);
            }
            // Twelve separate lines follow, each holding one interval.
            long[] interval = new long[12];
            for (int i = 0; i < interval.length; i++) {
                interval[i] = Long.parseLong(readValueLine(bufferedReader));
            }
            int repeat = Integer.parseInt(readValueLine(bufferedReader));
            float tolerance = Float.parseFloat(readValueLine(bufferedReader));
            // 12Ｘ3 配列
            float[][] data = new float[12][3];
            for (int i = 0; i < data.length; i++) {
                strings = readValueLine(bufferedReader).split(",");
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = Float.parseFloat(strings[j]);
                }
            }
            // 形状配列
            String[] shapes = new String[12];
            for (int i = 0; i < shapes.length; i++) {
                shapes[i] = null;
                String str = readValueLine(bufferedReader);
                // The literal text "null" marks an unused slot and leaves that entry null.
                if (!str.equals("null")) {
                    shapes[i] = str;
                }
            }
            // Decides whether the next twelve colour rows are read as RGBA directly or as HSL plus
            // alpha.
            boolean isRgba = Boolean.parseBoolean(readValueLine(bufferedReader));
            // 12Ｘ4 色配列
            float[][] hslsData = new float[12][4];
            for (int i = 0; i < hslsData.length; i++) {
                strings = readValueLine(bufferedReader).split(",");
                // rgba のモード
                if (isRgba) {
                    for (int j = 0; j < hslsData[i].length; j++) {
                        hslsData[i][j] = Float.parseFloat(strings[j]);
                    }
                } else {
                    // hlsa のモード
                    float[] a = hslToRgb(Float.parseFloat(strings[0]), Float.parseFloat(strings[1]), Float.parseFloat(strings[2]));
                    System.arraycopy(a, 0, hslsData[i], 0, 3);
                    hslsData[i][3] = Float.parseFloat(strings[3]);
                }
            }
            // 12個分のチェック状態
            BitSet check = new BitSet(12);
            for (int i = 0; i < 12; i++) {
                // Boolean.valueOf treats null, as at end of file, as false rather than failing.
                check.set(i, Boolean.valueOf(readValueLine(bufferedReader)));
            }
            strings = readValueLine(bufferedReader).split(",");
            float brightness = Float.parseFloat(strings[0]);
            float hue = Float.parseFloat(strings[1]);
            float saturation = Float.parseFloat(strings[2]);
            // The stored value is divided by 1000, so 500 becomes 0.5.
            float frequency = Float.parseFloat(readValueLine(bufferedReader)) / 1000f;
            strings = readValueLine(bufferedReader).split(",");
            float colorA = Float.parseFloat(strings[0]);
            float colorB = Float.parseFloat(strings[1]);
            strings = readValueLine(bufferedReader).split(",");
            float blinkAMin = Float.parseFloat(strings[0]);
            float blinkAMax = Float.parseFloat(strings[1]);
            float fadeOutCount = Float.parseFloat(readValueLine(bufferedReader));
            // 位置のパラメータ
            strings = readValueLine(bufferedReader).split(",");
            // Position and direction ranges are given in degrees and stored in radians; the shape
            // range is kept in its raw units.
            AngleRange posRange = new AngleRange(strings, true);
            // 方向のパラメータ
            strings = readValueLine(bufferedReader).split(",");
            AngleRange homngRange = new AngleRange(strings, true);
            // 形状のパラメータ
            strings = readValueLine(bufferedReader).split(","); // mode, min, max, shape, enabled
            AngleRange shapeRange = new AngleRange(strings, false);
            int smoothCount = Integer.parseInt(readValueLine(bufferedReader));
            // Given as a percentage, so 25 becomes 0.25.
            float smoothRate = Float.parseFloat(readValueLine(bufferedReader)) / 100f;
            boolean fadeZoom = Boolean.parseBoolean(readValueLine(bufferedReader));
            float fixTrapezoidRatio = Float.parseFloat(readValueLine(bufferedReader));
            Log.d("ParameterFileUtility", "load display effect parameter, sucess");
            // The preset takes its name from the file name without its extension.
            preset = new Preset(stripExtension(fileName), data, shapes, hslsData, brightness, hue, saturation, frequency,
                    colorA, colorB, blinkAMin, blinkAMax, fadeOutCount,
                    posRange.mode, posRange.startAngle, posRange.endAngle, posRange.kind, posRange.enabled,
                    homngRange.mode, homngRange.startAngle, homngRange.endAngle, homngRange.kind, homngRange.enabled,
                    shapeRange.mode, shapeRange.startAngle, shapeRange.endAngle, shapeRange.kind, shapeRange.enabled,
                    check, smoothCount, smoothRate, fadeZoom, fixTrapezoidRatio);
            preset.setIntervals(interval);
            preset.setThresholds(size);
            preset.setFrameLimit(count);
            preset.setLayerCount(layerCount);
            preset.setRepeats(repeat);
            preset.setTolerance(tolerance);
            // The first value of the file, read as autoColor, is what sets the paused state.
            preset.setPaused(autoColor);
            // Three layer lines follow, then finalScale, then two band lines, then frameRate;
            // anything after frameRate is never read.
            LayerParam layer1 = new LayerParam(readValueLine(bufferedReader).split(","));
            LayerParam layer2 = new LayerParam(readValueLine(bufferedReader).split(","));
            LayerParam layer3 = new LayerParam(readValueLine(bufferedReader).split(","));
            float[] value = { layer1.value, layer2.value, layer3.value };
            float[] step = { layer1.step, layer2.step, layer3.step };
            float[] minValue = { layer1.minValue, layer2.minValue, layer3.minValue };
            float[] maxValue = { layer1.maxValue, layer2.maxValue, layer3.maxValue };
            int[] mode = { layer1.mode, layer2.mode, layer3.mode };
            // Mirror mode names are turned into 0, 1 or 2 before they reach EffectConfig.
            int[] shape = { parseMirrorMode(layer1.shape), parseMirrorMode(layer2.shape), parseMirrorMode(layer3.shape) };
            String[] name = { layer1.name, layer2.name, layer3.name };
            int[] lineCount = { layer1.count, layer2.count, layer3.count };
            boolean[] enabled = { layer1.enabled, layer2.enabled, layer3.enabled };
            float[] speed = { layer1.speed, layer2.speed, layer3.speed };
            boolean[] reverse = { layer1.reverse, layer2.reverse, layer3.reverse };
            float[] scale = { layer1.scale, layer2.scale, layer3.scale };
            int[] repeat2 = { layer1.repeat, layer2.repeat, layer3.repeat };
            float[] gain = { layer1.gain, layer2.gain, layer3.gain };
            float finalScale = Float.parseFloat(readValueLine(bufferedReader));
            BandParam band1 = new BandParam(readValueLine(bufferedReader).split(","));
            BandParam band2 = new BandParam(readValueLine(bufferedReader).split(","));
            float[] bandValue = { band1.value, band2.value };
            float[] bandStep = { band1.step, band2.step };
            float[] bandMinValue = { band1.minValue, band2.minValue };
            float[] bandMaxValue = { band1.maxValue, band2.maxValue };
            int[] bandMode = { band1.mode, band2.mode };
            int[] bandShape = { parseMirrorMode(band1.shape), parseMirrorMode(band2.shape) };
            String[] bandName = { band1.name, band2.name };
            int[] bandCount = { band1.count, band2.count };
            float[] bandGain = { band1.gain, band2.gain };
            float frameRate = Float.parseFloat(readValueLine(bufferedReader));
            Log.d("ParameterFileUtility", "load illumination effect parameter, sucess");
            // Layer values go in as three-element arrays and band values as two-element arrays,
            // each index matching the line it was read from.
            preset.setListener(new EffectConfig(
                    context,
                    minValue, maxValue, value, step, mode, shape, name, lineCount, enabled, speed, reverse, scale, repeat2, gain,
                    layerCount, count, finalScale,
                    bandMinValue, bandMaxValue, bandValue, bandStep, bandMode, bandShape, bandName, bandCount, bandGain, frameRate));
        } catch (IOException | NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
            // Reports the exception type and message with the line count and text where reading
            // stopped; only the listed exception types are wrapped, others propagate unchanged and
            // are not caught by loadAllParameters.
            String message = "load parameter error!\n" + e.getClass().getName() + " " + e.getMessage() + "\n" +
                    "line " + lineNumber + ": " + lastLine;
            DebugLog.logError("ParameterFileUtility", message);
            throw new IllegalArgumentException(message);
        } finally {
            // Runs on success and failure alike; a failure while closing is only printed and does
            // not replace the result or the thrown exception.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On normal return the preset is non-null, since every error path throws.
        return preset;
    }


    /**
     * プリセットファイル中の値のあるテキスト行を読み込む
     * コメントや空行は読み飛ばす
     * @param r 読み込み中のリーダー
     * @return テキスト、ファイル終端では null
     */
    private static String readValueLine(BufferedReader r) throws IOException {
        String line;
        while (true) {
            line = r.readLine();
            // Counted before the end check, so at end of file lineNumber is one past the last
            // line.
            ++lineNumber;
            if (line == null) {
                return null;
            }
            // Text after the first '#' is a comment; for example "  12, 3  # layers" yields "12,
            // 3".
            String[] ss = line.split("#");
            // A line made only of '#' characters splits into an empty array, so it is skipped
            // without updating lastLine.
            if (ss.length < 1) {
                continue;
            }
            lastLine = line;
            String s = ss[0].trim();
            // Blank lines and lines holding only a comment trim to empty and the loop reads on.
            if (!s.isEmpty()) {
                return s;
            }
        }
    }


    /**
     * ファイル名からファイル拡張子を除去したベース名を得る.
     * @param fname プリセットファイル名
     * @return プリセットの表示用の名称
     */
    private static String stripExtension(String fname) {
        // For example "sunset.txt" gives "sunset" and "a.b.c" gives "a.b".
        if (fname == null) {
            return null;
        }
        // 最後のドットの位置
        int pos = fname.lastIndexOf('.');
        if (pos == -1) {
            // ドットが無い場合全文字列
            return fname;
        }
        // A name such as ".hidden" starts with its only dot and is returned whole rather than as
        // an empty string.
        if (pos == 0) {
            // 先頭にドットが位置する場合も全文字列
            return fname;
        }
        return fname.substring(0, pos);
    }

}
