/*
 * Compares two parsed arithmetic expressions, or tests one boolean expression, to yield a single
 * true or false. parse finds the first comparison word in the token list, parses the tokens before
 * it into left and the tokens after it into right, and stores the operator; with no such word, the
 * whole list becomes left. evaluate picks a comparison from the types both sides reported at parse
 * time, so parse must run first. Mixed types and a lone non-boolean side go through fail, which
 * logs and throws.
 */
package app.expr;

import java.util.List;
import app.util.DebugLog;
import lombok.SneakyThrows;

class Condition{
    /**
     * Appears in the token list as the words eq, neq, ge, gt, le and lt; only Equal and NotEqual
     * have meaning for boolean and string sides.
     */
    enum CompareOp{
       Equal,                  //eq
       NotEqual,               //neq
       GreaterEqual,           //ge
       GreaterThan,            //gt
       LessEqual,              //le
       LessThan,               //lt
    }
    
    private Expression left;
    private Expression right;
    /**
     * Stays null when parse finds no comparison word, so only left is set.
     */
    private CompareOp op;
    
    /**
     * Both sides are scaled by 100 and rounded to int, so values are compared to two decimal
     * places: 1.004 becomes 100.4 and then 100, which equals 1.0 scaled to 100. Each ordered case
     * is written as the negation of its opposite comparison on these ints.
     */
    private boolean evaluateNumber(){
        boolean result = true;
        Float left_value = this.left.evaluate()*100;
        Float right_value = this.right.evaluate()*100;
        int intleftvalue = Math.round(left_value);
        int intrightvalue = Math.round(right_value);
        switch(op){
            case Equal:            //eq
                result = (intleftvalue == intrightvalue);
                break;
            case NotEqual:         //neq
                result = !(intleftvalue == intrightvalue);
                break;
            case GreaterEqual:     //ge
                result = !(intleftvalue < intrightvalue);
                break;
            case GreaterThan:      //gt
                result = !(intleftvalue <= intrightvalue);
                break;
            case LessEqual:        //le
                result = !(intleftvalue > intrightvalue);
                break;
            case LessThan:         //lt
                result = !(intleftvalue >= intrightvalue);
                break;
            default:
                result = false;
        }
        
        return result;
    }
    
    /**
     * Only eq and neq apply to booleans; any ordering operator gives false.
     */
    private boolean evaluateBoolean(){
        boolean result = true;
        boolean left_value = left.evaluateBoolean();
        boolean right_value = right .evaluateBoolean();
        if(this.op==CompareOp.Equal){
            // eq
            result= (left_value == right_value);
        }else if(this.op==CompareOp.NotEqual){
            // neq
            result= !(left_value == right_value);
        }else{           
            result=false;
        }
        
        return result;
    }
    
    /**
     * Compares text with equals, which is case sensitive; ordering operators leave the result
     * false.
     */
    private boolean evaluateString(){
    	String left_value = left.evaluateString();
    	String right_value = right .evaluateString();
    	
    	boolean result =false;
        if(this.op==CompareOp.Equal){
            // eq
            result= (left_value.equals(right_value));
        }else if(this.op==CompareOp.NotEqual){
            // neq
            result= (!left_value.equals(right_value));        
        }
    	
    	return result;
    }
    
    /**
     * Lombok's SneakyThrows lets the checked ParseException2 escape from evaluate, which does not
     * declare it; the message is logged before the throw.
     */
    @SneakyThrows
    private void fail(String msg) {
    	DebugLog.logError("Condition",msg);
    	throw new ParseException2(msg);
    }
    
    /**
     * With both sides present this is a comparison; with only left present the condition is a bare
     * boolean expression, such as a boolean variable.
     */
    boolean evaluate(){
        boolean result = true;
        
        if(this.left != null && this.right != null){
            //two
            if(this.left.getType()==ValueType.Boolean && this.right.getType()==ValueType.Boolean){
                //both are boolean               
                result = this.evaluateBoolean();
            }else if(this.left.getType()==ValueType.Number && this.right.getType()==ValueType.Number){
                //both are number
                result = this.evaluateNumber();
            } else if (this.left.getType()==ValueType.String && this.right.getType()==ValueType.String){
            	//both are string
            	result = this.evaluateString();
            }else {
                // Mixed types, for example a number against a string, end here with an exception.
                fail("don't match any types:"+ this.left.getType()+" " +this.right.getType());
                result =false;
            }
        }else{
            //one   
            if(this.left !=null && this.left.getType()==ValueType.Boolean){
                result = this.left.evaluateBoolean();
            }else{
                // Reached when left is not boolean, so a lone number or string cannot stand as a
                // condition.
                fail("compare failed");
                    result =false;
            }   
        }    
        
        return result;
    }
    
    /**
     * The tokens are raw Strings; a comparison word at index 0 or at the end leaves one side with
     * no tokens, and Factor rejects that with a ParseException2.
     */
    void parse(List tokens) throws ParseException2 {       
        for(int i=0;i<tokens.size(); ++i){
            String token = (String) tokens.get(i);
            if(token.equals("eq")){
                this.op=CompareOp.Equal;
            }else if(token.equals("neq")){
                this.op=CompareOp.NotEqual;
            }else if(token.equals("ge")){
                this.op=CompareOp.GreaterEqual;
            }else if(token.equals("gt")){
                this.op=CompareOp.GreaterThan;
            }else if(token.equals("le")){
                this.op=CompareOp.LessEqual;
            }else if(token.equals("lt")){
                this.op=CompareOp.LessThan;
            }else{
                continue;
            }
            
            this.left = new Expression();
            // For ${n} + 1 ge 3 the word ge sits at index 3, so left gets [${n}, +, 1] and right
            // gets [3].
            left.parse(tokens.subList(0, i));
            this.right = new Expression();
            right.parse(tokens.subList(i+1, tokens.size()));
            
            // Only the first comparison word splits the list; a later one lands inside right,
            // where Factor fails because it accepts exactly one token.
            break;
        }
        
        // No comparison word was found, so the whole list is one expression and right stays null.
        if(this.left == null){
            this.left = new Expression();
            this.left.parse(tokens);
        }   
    }   
}
