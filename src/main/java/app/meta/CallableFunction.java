package app.meta;

import functions.Function0;
import functions.Function1;
import functions.Function2;
import functions.Function3;
import functions.Function4;
import functions.Function5;
import functions.Function6;
import functions.Function7;
import functions.Function8;
import functions.Function9;
import functions.Function10;
import functions.Function11;
import functions.Function12;
import functions.Function13;
import functions.Function14;
import functions.Function15;
import functions.Function16;
import functions.Function17;
import functions.Function18;
import functions.Function19;
import functions.Function20;
import functions.Function21;
import functions.Function22;
import reflect.model.Callable;

public interface CallableFunction extends Function0, Function1, Function2, Function3, Function4, Function5, Function6, Function7, Function8, Function9, Function10, Function11, Function12, Function13, Function14, Function15, Function16, Function17, Function18, Function19, Function20, Function21, Function22, Callable
{
    abstract class CallableInvoker {
        public static Object invoke1(final CallableFunction function, final Object a) {
            return function.call(a);
        }
        
        public static Object invoke2(final CallableFunction function, final Object a, final Object b) {
            return function.call(a, b);
        }
        
        public static Object invoke3(final CallableFunction function, final Object a, final Object b, final Object c) {
            return function.call(a, b, c);
        }
        
        public static Object invoke(final CallableFunction function) {
            return function.call();
        }
    }
}
