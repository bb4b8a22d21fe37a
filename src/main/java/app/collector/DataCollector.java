/*
 * Interface for typed, named values that can be read as boolean, number or string, with optional
 * option strings, plus key listing, reset and release.
 */
package app.collector;

import java.util.Set;

public interface DataCollector {

    ValueType getType(String name) throws DataProviderException;
    boolean getBoolean(String name, String ...option) throws DataProviderException, CollectorException;
    float getNumber(String name, String ...option) throws DataProviderException, CollectorException;
	String getString(String name, String ...option) throws DataProviderException, CollectorException;

    Set keys();
    void reset();
    void release();

}
