package variable.connector;

import java.util.ArrayList;
import java.util.List;

/**
 * VariableConnectorで使用する変数の型。各変数が持つデータをまとめたもの。
 *
 */
public class VariableEntry {
    /** 変数の名称 */
    private String name = "";
    /** 変数の型 (toString()では整数値で出力される) */
    private ValueType type = ValueType.UNKNOWN;  // 初期化用すべて不明型
    /** 変数の値: 文字列型のもの */
    private String stringValue = "";
    /** 変数の値: 浮動小数型のもの */
    private float floatValue = -1f;   // 初期化用 負の値
    /** 変数の値: boolean型のもの */
    private boolean booleanValue = false; // 初期化用 偽
    /** 変数に対する書き込み or 読み取りの可否(常にfalse) */
    private boolean readOnly = false;
    /** 基本型でない変数パラメタ */
    private List params = new ArrayList();  // 空リストで生成

    /** 変数の型を定義するEnum (toString()では整数値で出力される) */
    public enum ValueType {
        STRING,
        FLOAT,
        BOOLEAN,
        UNKNOWN  // どの型にもあてはまらないものは不明型とする
    };



    /** 指定の変数名(String)とデータ型(ValueType)で、
     * VariableEntryを生成する。*/
    protected VariableEntry(String varName, ValueType vType) {
        // A null name keeps the default empty string, so escape() never receives null for the
        // name.
        if (varName != null) {
            name = varName;
        }

        type = vType;
    }





    /**
     * スペシャルメソッド (XML要素の文字列をエスケープするメソッド)
     *
     * @param source XML要素の文字列
     * @return XMLエスケープされた文字列
     */
    private String escape(String source){

        // & must be replaced first; otherwise the & in entities added later, such as &lt;, would
        // be escaped again.
        String escaped = source.replace("&", "&amp;");    // "&" <-> "&amp;"
        escaped = escaped.replace("<", "&lt;");            // "<" <-> "&lt;"
        escaped = escaped.replace(">", "&gt;");        // ">" <-> "&gt;"
        escaped = escaped.replace("\"", "&quot;");    // """ <-> "&quot;"
        escaped = escaped.replace("'", "&apos;");        // "'" <-> "&apos;"

        // Commas are escaped because toString() joins fields with commas. Example: "a,b<c" becomes
        // "a&comma;b&lt;c".
        escaped = escaped.replace(",", "&comma;");

        return escaped;
    }





    /**
     * 変数の型に対応した整数値を返す
     *
     * @return 変数の型に対応した整数値
     */
    private int typeCode() {

        // These codes appear in toString() output, so they are fixed here rather than taken from
        // ordinal().
        switch (type) {
            case STRING:
                return 0;
            case FLOAT:
                return 1;
            case BOOLEAN:
                return 2;
            default:
                return 3;  // UNKNOWN
        }
    }



    // getXX個別系メソッドセクション





    /** 変数名を返す */
    public String getName() {
        return name;
    }

    /** 変数のパラメタリストを返す */
    public List getParams() {
        // Returns the stored list itself, not a copy.
        return params;
    }

    /** 変数の値を文字列として返す */
    public String getValueString() {

        switch (type) {

            case STRING:
                // setStringValue may store null; it is reported as an empty string.
                return stringValue != null ? stringValue : "";

            case FLOAT:
                // A FLOAT entry whose value was never set reports "-1.0".
                return String.valueOf(floatValue);

            case BOOLEAN:
                return String.valueOf(booleanValue);

            default:
                // UNKNOWN entries report an empty value.
                return "";
        }
    }


    // setXX個別系メソッドセクション





    /** boolean型値の値に設定する
     *
     * @param value boolean型値 */
    public void setBooleanValue(boolean value) {
        booleanValue = value;
    }

    /** 浮動小数型値の値に設定する
     *
     * @param value 浮動小数型値 */
    public void setFloatValue(float value) {
        floatValue = value;
    }

    /** 変数のパラメタを設定する
     *
     * @param par 変数のパラメタリスト */
    public void setParams(List par) {
        params = par;
    }

    /** 文字列型値の値に設定する
     *
     * @param value 文字列型値 */
    public void setStringValue(String value) {
        stringValue = value;
    }

    /** この変数の型(ValueType型のEnum値)を指定する
     *
     * @param vType この変数の型 */
    public void setType(ValueType vType) {
        type = vType;
    }



    // その他変数用メソッドセクション





    /**
     * 変数情報をカンマ区切りの文字列(名前,型,値,読み取り専用可否)で返す。
     *
     * @return 変数情報のカンマ区切り文字列
     */
    @Override
    public String toString() {

        // Example: name "x", type FLOAT, value 1.5 gives "x,1,1.5,false".
        return escape(name) + "," + typeCode() + "," + escape(getValueString()) + "," + String.valueOf(readOnly);
    }
}
