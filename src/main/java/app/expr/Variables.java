/*
 * Holds the one DataCollector that expression variable references are read from, in an eagerly
 * created singleton shared by every Factor. setStore must be called before any ${...} token is
 * parsed. Until then, the value getters throw and getType returns null. Collector failures are
 * rewrapped as ParseException2 using the original exception's toString text.
 */
package app.expr;

import app.collector.CollectorException;
import app.collector.DataCollector;
import app.collector.DataProviderException;
import app.collector.ValueType;
import app.util.DebugLog;

final class Variables {
    
    private static Variables instance = new Variables();
    
    private DataCollector store = null;
    
    private Variables(){
    }
    
    /**
     * The imported collector ValueType hides this package's enum of the same name, so the
     * expression type is written fully qualified. A null or unknown kind is logged and gives null.
     */
    private app.expr.ValueType toValueType(ValueType type) {
        if (type == null) {
            DebugLog.logError("Variables","DataType is null");
            return null;
        } else if(type == ValueType.Boolean) {
            return app.expr.ValueType.Boolean;
        } else if(type == ValueType.Number) {
            return app.expr.ValueType.Number;
        } else if(type == ValueType.String) {
            return app.expr.ValueType.String;
        } else {
            DebugLog.logError("Variables","Unknown Type:"+type);
            return null;
        }
    }
    
    static Variables getInstance(){
        return instance;
    }
    
    /**
     * The arguments come from the text inside the reference's parentheses and may be empty.
     */
    boolean getBoolean(String key, String... args) throws ParseException2 {
        if (store == null) {
            throw new ParseException2("Illegal Route");
        }
        
        try {
            return store.getBoolean(key, args);
        } catch(DataProviderException e) {
            throw new ParseException2(e.toString());
        } catch(CollectorException e) {
            throw new ParseException2(e.toString());
        }
    }
    
    float getNumber(String key, String... args) throws ParseException2 {
        if (store == null) {
            throw new ParseException2("Illegal Route");
        }
        
        try {
            return store.getNumber(key, args);
        } catch(DataProviderException e) {
            throw new ParseException2(e.toString());
        } catch(CollectorException e) {
            throw new ParseException2(e.toString());
        }
    }
    
    String getString(String key, String... args) throws ParseException2 {
        if (store == null) {
            throw new ParseException2("Illegal Route");
        }
        
        try {
            return store.getString(key, args);
        } catch(DataProviderException e) {
            throw new ParseException2(e.toString());
        } catch(CollectorException e) {
            throw new ParseException2(e.toString());
        }
    }
    
    /**
     * Returns null when no store is set, which leaves the Factor untyped instead of throwing.
     */
    app.expr.ValueType getType(String key) throws ParseException2 {
        if (store != null) {
            try {
                return toValueType(store.getType(key));
            } catch(DataProviderException e) {
                throw new ParseException2(e.toString());
            }
        } else {
            return null;
        }
    }
    
    /**
     * The new store applies to every later parse, since all Factors share this instance; values
     * already parsed keep what they fetched.
     */
    void setStore(DataCollector store) {
        this.store = store;
    }
}
