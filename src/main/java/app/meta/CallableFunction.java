/*
 * Declares one type that is every Kotlin function interface from zero to twenty-two parameters and
 * also a Callable, so a single object fits wherever any of those function types is expected. The
 * nested CallableInvoker gives static entry points that take such an object and forward to its
 * call method with zero to three arguments, returning whatever call returns.
 */
package app.meta;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.functions.Function8;
import kotlin.jvm.functions.Function9;
import kotlin.jvm.functions.Function10;
import kotlin.jvm.functions.Function11;
import kotlin.jvm.functions.Function12;
import kotlin.jvm.functions.Function13;
import kotlin.jvm.functions.Function14;
import kotlin.jvm.functions.Function15;
import kotlin.jvm.functions.Function16;
import kotlin.jvm.functions.Function17;
import kotlin.jvm.functions.Function18;
import kotlin.jvm.functions.Function19;
import kotlin.jvm.functions.Function20;
import kotlin.jvm.functions.Function21;
import kotlin.jvm.functions.Function22;
import reflect.model.Callable;

public interface CallableFunction extends Function0, Function1, Function2, Function3, Function4, Function5, Function6, Function7, Function8, Function9, Function10, Function11, Function12, Function13, Function14, Function15, Function16, Function17, Function18, Function19, Function20, Function21, Function22, Callable
{
    /**
     * Nested in an interface, this class is implicitly public and static; being abstract, it is
     * used only through its static methods.
     */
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
