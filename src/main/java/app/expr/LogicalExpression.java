/*
 * Joins Conditions with the words and and or, and evaluates them strictly left to right with no
 * precedence, so a or b and c means (a or b) and c. parse splits the token list at each
 * connective. It keeps the first Condition apart and the rest parallel to their operators, in the
 * same layout as Expression and Term. Parsing runs down the chain from Condition to Expression to
 * Term to Factor.
 */
package app.expr;

import java.util.ArrayList;
import java.util.List;
import app.util.DebugLog;

public class LogicalExpression{
    enum LogicalOp{
       AND,
       OR,
    }
    
    private Condition firstCondition;
    private List  ops = new ArrayList();
    private List  conditions = new ArrayList();
    
    boolean evaluate(){
        boolean result = firstCondition.evaluate();
        
        for(int i=0;i<ops.size();++i){
            LogicalOp op = (LogicalOp) ops.get(i);
            switch(op){
                case AND:
                    // Java's && and || skip the next Condition once the result is settled, so that
                    // Condition is never evaluated and any exception it would throw never happens.
                    result = result && ((Condition)conditions.get(i)).evaluate();
                break;
                
                case OR:
                    result = result || ((Condition)conditions.get(i)).evaluate();
                break;
                
                default:
                     DebugLog.logError("LogicalOperation","error operator");
                     break;
            }
        }
        
        return result;
    }
    

    void parse(List tokens) throws ParseException2 {
        int last =0;
        for(int i=0;i<tokens.size(); ++i){
            String token = (String) tokens.get(i);
            
            if(token.equals("and")){
                ops.add(LogicalOp.AND);
            }else if (token.equals("or")){
                ops.add(LogicalOp.OR);
            }else{
                continue;
            }
            
            if(firstCondition == null){
                firstCondition = new Condition();
                firstCondition.parse(tokens.subList(last, i));
            }else{
                Condition condition = new Condition();
                condition.parse(tokens.subList(last, i));
                conditions.add(condition);
            }
            
            last = i+1;
        }
        
        if(firstCondition == null){
            firstCondition = new Condition();
            firstCondition.parse(tokens.subList(last, tokens.size()));
        }else{
            Condition condition = new Condition();
            condition.parse(tokens.subList(last, tokens.size()));
            conditions.add(condition);
        }
        
    }
}
