/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package app.collector;

/**
 * 変数プロバイダの例外クラス。
 */
public class DataProviderException extends Exception {
    public DataProviderException(final String message){
        super(message);
    }
}
