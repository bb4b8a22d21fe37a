/*
 * Parses and evaluates a product or quotient of Factors, splitting the token slice at each * or /
 * token. Like Expression, it keeps a first operand plus parallel lists of operators and operands.
 * Its value type comes from the first Factor.
 */
package app.expr;

import java.util.ArrayList;
import java.util.List;
import app.util.DebugLog;

class Term{    
    enum MulDivOp{
       Multiple,                   //*
       Divide,                  ///
    }
    
    private Factor firstFactor;
    private List  ops = new ArrayList();
    private List  factors = new ArrayList();
    private ValueType valueType;

    /**
     * A boolean Term can only parse with a single Factor, because an operator after a non-number
     * throws, so reading the first Factor is enough.
     */
    boolean evaluateBoolean() {
        return this.firstFactor.getBooleanValue();
    }
    
    /**
     * Applies the operators left to right in float arithmetic: 6 / 4 * 2 gives 1.5, then 3.0.
     * Dividing by zero gives Infinity or NaN instead of throwing.
     */
    float evaluate(){
        float result = firstFactor.getNumberValue();
        
        for(int i=0;i<ops.size();++i){
            MulDivOp op = (MulDivOp) ops.get(i);
            switch(op){
                case Multiple:
                    result *= ((Factor)factors.get(i)).getNumberValue();
                break;
                
                case Divide:
                    result /= ((Factor)factors.get(i)).getNumberValue();
                break;
                
                default:
                     DebugLog.logError("Term","unexpected operator:"+op);
                     break;
            }
        }
        
        return result;
    }
    
    String evaluateString() {
        return this.firstFactor.getStringValue();
    }
    
    ValueType getType(){
        return this.valueType;
    }

    void parse(List tokens) throws ParseException2 {
        int last =0;
        for(int i=0;i<tokens.size(); i++){
            String token = (String) tokens.get(i);
            
            if(token.equals("*")){
                ops.add(MulDivOp.Multiple);
            }else if (token.equals("/")){
                ops.add(MulDivOp.Divide);
            }else{
                continue;
            }

            if(firstFactor == null){
                firstFactor = new Factor();
                firstFactor.parse(tokens.subList(last, i));
                valueType = firstFactor.getType();
                // Multiplying or dividing a boolean or string stops parsing with an exception.
                if(this.valueType != ValueType.Number){
                    String msg = "type:"+valueType+" is not use factor operation";
                    DebugLog.logError("Term",msg);
                    throw new ParseException2(msg);
                }
            }else{
                Factor factor = new Factor();
                factor.parse(tokens.subList(last, i));
                factors.add(factor);
            }
            
            last=i+1;
        }

        // With no operator, the whole slice must be one Factor.
        if(firstFactor == null){
            firstFactor = new Factor();
            firstFactor.parse(tokens.subList(last, tokens.size()));
            valueType = firstFactor.getType();
        }else{
            Factor factor = new Factor();
            factor.parse(tokens.subList(last, tokens.size()));
            factors.add(factor);
        }
    }

}
