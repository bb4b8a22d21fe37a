/*
 * Checked error raised when tokens cannot be parsed or values resolved.
 */
package app.expr;

public class ParseException2 extends Exception {
    ParseException2(String msg){
        super(msg);
    }
}
