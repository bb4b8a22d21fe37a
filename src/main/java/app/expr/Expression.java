/*
 * Parses and evaluates a sum or difference of Terms, splitting the token list at each + or -
 * token. The first Term sets the expression's value type. Later Terms and their operators sit in
 * parallel lists. evaluate folds them left to right, while the boolean and string evaluators read
 * only the first Term.
 */
package app.expr;

import java.util.ArrayList;
import java.util.List;
import app.util.DebugLog;

class Expression{
    enum AddSubOp{
       Plus,                   //+
       Minus,                  //-
    }
    
    private Term firstTerm;
    /**
     * Parallel to terms: the operator at index i joins the running total to the Term at index i.
     */
    private List  ops = new ArrayList();
    private List  terms = new ArrayList();
    
    private ValueType valueType;
    
    boolean evaluateBoolean(){
        return firstTerm.evaluateBoolean();
    }
    
    /**
     * Works left to right with no grouping: the tokens 5 - 2 + 1 give 5, then 3, then 4.
     */
    float evaluate(){
        float result =firstTerm.evaluate();
        
        for(int i=0;i<ops.size();++i){
            AddSubOp op = (AddSubOp) ops.get(i);
            switch(op){
                case Plus:
                    result += ((Term)terms.get(i)).evaluate();
                break;
                
                case Minus:
                    result -= ((Term)terms.get(i)).evaluate();
                break;
                
                default:
                     DebugLog.logError("Experssion","error operator");
                     break;
            }
        }
        
        return result;
    }
    
    String evaluateString() {
        return firstTerm.evaluateString();
    }
	
    ValueType getType(){
        return this.valueType;
    }

    void parse(List tokens) throws ParseException2 {
        int last =0;
        for(int i=0;i<tokens.size(); ++i)
        {
            String token = (String) tokens.get(i);
            
            if(token.equals("+")){
                ops.add(AddSubOp.Plus);
            }else if (token.equals("-")){
                ops.add(AddSubOp.Minus);
            }else{
                continue;
            }
            
            if(firstTerm == null){
                this.firstTerm=new Term();
                firstTerm.parse(tokens.subList(last, i));
                valueType = firstTerm.getType();
                // A non-number operand before + or - is only logged here and parsing goes on.
                if(valueType != ValueType.Number){
                    DebugLog.logError("Experssion","type:"+ valueType+" is not use factor operation");
                }
            }else{
                Term term = new Term();
                term.parse(tokens.subList(last, i));
                terms.add(term);
            }
            
            last=i+1;
        }
        
        // No + or - was seen, so the whole list is one Term.
        if(firstTerm == null){
            this.firstTerm=new Term();
            firstTerm.parse(tokens);
            valueType = firstTerm.getType();
        }else{
            Term term = new Term();
            term.parse(tokens.subList(last, tokens.size()));
            terms.add(term);
        }
    }
}
