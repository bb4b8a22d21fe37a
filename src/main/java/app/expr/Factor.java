/*
 * Turns exactly one token into a typed value: a number, the word true or false, bracketed text, or
 * a ${...} variable reference. The checks run in that order, so a numeric-looking token always
 * becomes a number. Variable references are resolved through the shared Variables singleton during
 * parse. The fetched value is fixed at that point, and the getters only return stored fields.
 */
package app.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.util.DebugLog;

class Factor{
    private ValueType type;
    private float numberValue;
    private boolean booleanValue;
    private String stringValue;
    
    private boolean parseBoolean(String token) {
        return token.equals("true");
    }
    
    private float parseNumber(String token) {
        return Float.parseFloat(token);
    }
    
    private String stripBrackets(String token) {
        if (isBracketed(token)) {
            return token.substring(1, token.length() - 1);
        } else {
            return null;
        }
    }
    
    /**
     * For ${name(a,b)}, the text between ${ and } is name(a,b). The part before the last ( becomes
     * the key name, and the rest, split on commas, gives the arguments a and b. For ${name} the
     * list holds only name, and a token that is not a call yields an empty list.
     */
    private List parseFunctionArgs(String token) {
        List ret = new ArrayList();
        if (isFunctionCall(token)) {
            String m = token.substring(2, token.length()-1);
            if (m.charAt(m.length()-1) == ')') {
                int brcidx = m.lastIndexOf('(');
                ret.add(m.substring(0, brcidx));
                Collections.addAll(ret, m.substring(brcidx+1, m.length()-1).split(","));
            } else {
                ret.add(m);
            }
        }
        return ret;
    }
    
    private boolean isBooleanLiteral(String token) {
        return token.equals("true") || token.equals("false");
    }
    
    /**
     * Float.valueOf also accepts forms such as 2e3, NaN and Infinity, and it trims surrounding
     * whitespace, so such tokens parse as numbers too.
     */
    private boolean isNumberLiteral(String token) {
        try {
            Float.valueOf(token);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }
    
    private boolean isBracketed(String token) {
        return token.charAt(0) == '[' && token.charAt(token.length()-1) == ']';
    }
    
    private boolean isFunctionCall(String token) {
        return token.charAt(0) == '$' && token.charAt(1) == '{' && token.charAt(token.length()-1) == '}';
    }
    
    boolean getBooleanValue(){
        return this.booleanValue;
    }
    
    float getNumberValue(){
        return this.numberValue;
    }
    
    String getStringValue() {
        return this.stringValue;
    }
    
    ValueType getType(){
        return this.type;
    }
    
    void parse(List tokens) throws ParseException2 {
        // Higher levels pass the slices between operators, so an empty slice or two adjacent
        // operands arrive here and are rejected.
        if (tokens.size() != 1) {
            String msg = "Unexpected Factor token count:"+tokens.size();
            DebugLog.logError("Factor", msg);
        	DebugLog.logError("Factor", tokens.toString());
            throw new ParseException2(msg);
        }
        
        String token = (String) tokens.get(0);
        if (isNumberLiteral(token)) {
            this.type = ValueType.Number;
            this.numberValue = parseNumber(token);
        } else if (isBooleanLiteral(token)) {
            this.type = ValueType.Boolean;
            this.booleanValue = parseBoolean(token);
        } else if (isBracketed(token)) {
            this.type =ValueType.String;
            this.stringValue = stripBrackets(token);
        } else if (isFunctionCall(token)) {
            Variables var = Variables.getInstance();
            List argm = parseFunctionArgs(token);
            // The first list entry is the lookup key; the remaining entries become the argument
            // array.
            String key = (String) argm.remove(0);
            String[] args = (String[]) argm.toArray(new String[argm.size()]);

            // With no store set, getType returns null, no value is fetched and type stays null, so
            // Condition fails when evaluated.
            this.type = var.getType(key);
            if (this.type == ValueType.Boolean) {
                this.booleanValue = var.getBoolean(key, args);
            } else if (this.type == ValueType.Number) {
                this.numberValue = var.getNumber(key, args);
            } else if (this.type == ValueType.String) {
                this.stringValue = var.getString(key, args);
            }
        } else {
            String msg = "unrecognized token:"+token;
            DebugLog.logError("Factor", msg);
            throw new ParseException2(msg);
        }
    }
}
