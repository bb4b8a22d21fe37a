/*
 * Supplies finance variables from the FinanceData object stored in AppPreferences under
 * "financeDataKey", which is read again on every call. The constructor declares the variables with
 * their types, and loadVariable fills only the requested key. FinanceDao's type checks decide
 * whether a record is foreign exchange, stock or stock index, which changes price formatting, how
 * the reading is split and whether the close flag can be true. With no stored record, price,
 * change and update time are null, the type and status codes are "0" and every flag is false.
 */
package app.collector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.db.FinanceDao;
import app.util.JapaneseText;
import jp.co.welrirel.android.environment.db.data.FinanceData;
import settings.AppPreferences;

/**
 * 株価、為替などのファイナンス関連コンテキスト変数プロバイダー。
 */
public class StockDataProvider extends AbstractDataCollector {

    /**
     * コンストラクタ
     */
    StockDataProvider() {
        // 価格（為替は小数点以下2桁）
        addVariable(ValueType.String, "StockPrice");

        // 銘柄の読み
        addVariable(ValueType.String, "StockPriceCompanyRead");

        // 前日比の絶対値
        addVariable(ValueType.String, "StockChangePrice");

        // データ更新時刻（HH:mm）
        addVariable(ValueType.String, "StockUpdateTime");

        // 為替の国名の読み
        addVariable(ValueType.String, "ExchangeCountry");

        // 為替の通貨単位の読み
        addVariable(ValueType.String, "ExchangeCurrencyUnit");

        // 種類コード（1：株価、2：株価指数、3：為替、0：上記以外）
        addVariable(ValueType.String, "StockType");

        // 前日比の状態（1：上昇、2：下降、0：変化無し）
        addVariable(ValueType.String, "StockChangeStatus");

        // ストップ高か
        addVariable(ValueType.Boolean, "StockIsStopHigh");

        // ストップ安か
        addVariable(ValueType.Boolean, "StockIsStopLow");

        // 年初来高値か
        addVariable(ValueType.Boolean, "StockIsYearHigh");

        // 年初来安値か
        addVariable(ValueType.Boolean, "StockIsYearLow");

        // 終値か（為替は常にfalse）
        addVariable(ValueType.Boolean, "StockIsClose");
    }

    @Override
    void loadVariable(String key, String... dissmyWord) {
        AppPreferences preferences = AppPreferences.getInstance();
        FinanceData f = (FinanceData) preferences.getObject("financeDataKey");

        String collectedData = null;

        if (key.equals("StockPrice")) {
            if (f != null) {

                // 株価指数、株価はintに、為替小数点付き
                String strPrice;
                // Example: an FX price of 151.257 becomes "151.26", while a stock price of 1234.9
                // is cast to int and becomes "1234", truncated rather than rounded; String.format
                // uses the default locale, so the decimal separator can vary.
                if (FinanceDao.isFxReuCode(f.getType())) {
                    strPrice = String.format("%.2f", f.getPrice());
                } else {
                    strPrice = String.format("%d", (int) f.getPrice());
                }
                collectedData = strPrice;
            }

            this.putString(key, collectedData);
        } else if (key.equals("StockPriceCompanyRead")) {
            collectedData = (f != null) ? f.getYomi() : collectedData;

            collectedData = JapaneseText.hiraganaToKatakana(collectedData);
            this.putString(key, collectedData);
        } else if (key.equals("StockChangePrice")) {
            if (f != null) {
                // Always a non-negative whole number: a change of -12.8 becomes 12.8 and then
                // "12".
                String changePrice = String.format("%d", (int)Math.abs(f.getChangePrice()));
                collectedData = changePrice;
            }

            this.putString(key, collectedData);
        } else if (key.equals("StockUpdateTime")) {
            if (f != null) {
                // Formatted as hours and minutes in the default time zone.
                collectedData = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(f.getUpdatetime()));
            }

            this.putString(key, collectedData);
        } else if (key.equals("ExchangeCountry")) {
            if (f != null) {
                // 為替で読みに全角スペースが「/」より前にある場合は「/」より前を使う
                collectedData = f.getYomi();

                if (FinanceDao.isFxReuCode(f.getType())) {
                    int spacePos = collectedData.indexOf("　");
                    int slashPos = collectedData.indexOf("/");
                    if (spacePos >= 0 && spacePos < slashPos) {
                        collectedData = collectedData.substring(0, slashPos).trim();
                    }
                }
            }

            collectedData = JapaneseText.hiraganaToKatakana(collectedData);
            this.putString(key, collectedData);
        } else if (key.equals("ExchangeCurrencyUnit")) {
            String spacePosString = null;

            if (f != null) {
                // Starts empty once a record exists, so non-FX types and readings without a space
                // before the slash give an empty unit, while no record passes null on.
                spacePosString = "";
                collectedData = f.getYomi();

                // 為替で読みに全角スペースが「/」より前にある場合はその間を「1」に続けて使う
                if (FinanceDao.isFxReuCode(f.getType())) {
                    int spacePos = collectedData.indexOf("　");
                    int slashPos = collectedData.indexOf("/");
                    if (spacePos >= 0 && spacePos < slashPos) {
                        spacePosString = "1" + collectedData.substring(spacePos + 1, slashPos);
                    }
                }
            }

            collectedData = JapaneseText.hiraganaToKatakana(spacePosString);

            this.putString(key, collectedData);
        } else if (key.equals("StockType")) {
            if (f != null) {
                String type = f.getType();
                // Checked in the order stock, index, FX, so a type that matches more than one
                // check gets the first code.
                if (FinanceDao.isStockCode(type)) {
                    this.putString(key, "1");
                } else if (FinanceDao.isStockIndexCode(type)) {
                    this.putString(key, "2");
                } else if (FinanceDao.isFxReuCode(type)) {
                    this.putString(key, "3");
                } else {
                    this.putString(key, "0");
                }
            } else {
                this.putString(key, "0");
            }
        } else if (key.equals("StockChangeStatus")) {
            if (f != null) {
                String status;
                // The cast truncates toward zero, so a change of 0.6 or -0.9 reports "0"; only a
                // change of at least 1 in size counts as up or down.
                int changePrice = (int) f.getChangePrice();

                if (changePrice > 0) {
                    // 上昇
                    status = "1";
                } else if (changePrice < 0) {
                    // 下降
                    status = "2";
                } else {
                    // 変化なし
                    status = "0";
                }

                 this.putString(key, status);
            } else {
                this.putString(key, "0");
            }
        } else if (key.equals("StockIsStopHigh")) {
            // This and the following flags come straight from the record and default to false when
            // no record is stored.
            if (f != null) {
                this.putBoolean(key, f.isStopHigh());
            } else {
                this.putBoolean(key, false);
            }
        } else if (key.equals("StockIsStopLow")) {
            if (f != null) {
                this.putBoolean(key, f.isStopLow());
            } else {
                this.putBoolean(key, false);
            }
        } else if (key.equals("StockIsYearHigh")) {
            if (f != null) {
                this.putBoolean(key, f.isYearHigh());
            } else {
                this.putBoolean(key, false);
            }
        } else if (key.equals("StockIsYearLow")) {
            if (f != null) {
                this.putBoolean(key, f.isYearLow());
            } else {
                this.putBoolean(key, false);
            }
        } else if (key.equals("StockIsClose")) {
            if (f != null) {
                // FX records report false here whatever isClose returns.
                if (!FinanceDao.isFxReuCode(f.getType())) {
                    this.putBoolean(key, f.isClose());
                } else {
                    this.putBoolean(key, false);
                }
            } else {
                this.putBoolean(key, false);
            }
        }
    }
}
