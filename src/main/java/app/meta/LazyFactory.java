/*
 * Provides lazily computed values. StrongLazy keeps the first result for the life of the object,
 * while SoftLazy holds it through a SoftReference that the garbage collector may clear, after
 * which the next get runs the loader again. Both store a null result as a private sentinel, so a
 * cached null is told apart from nothing cached yet.
 */
package app.meta;

import kotlin.jvm.functions.Function0;

import java.lang.ref.SoftReference;

public abstract class LazyFactory
{
    public static StrongLazy strongLazy(Function0 initializer) {
        return new StrongLazy(initializer);
    }
    
    public static SoftLazy lazy(Function0 initializer) {
        return lazyWithValue(null, initializer);
    }
    
    public static SoftLazy lazyWithValue(Object lastValue, Function0 initializer) {
        return new SoftLazy(lastValue, initializer);
    }
    
    public static abstract class LazyBase
    {
        /**
         * A fresh anonymous object, so only == against this exact instance matches it.
         */
        private static final Object nullSentinel;
        
        public abstract Object get();
        
        /**
         * Both arguments are ignored, letting the value be read through a two-argument call.
         */
        public final Object getWith(Object a, Object b) {
            return this.get();
        }
        
        protected Object maskNull(final Object value) {
            return (value != null) ? value : LazyBase.nullSentinel;
        }
        
        protected Object unmaskNull(final Object value) {
            return (value == LazyBase.nullSentinel) ? null : value;
        }
        
        static {
            nullSentinel = new Object() {};
        }
    }
    
    public static class SoftLazy extends LazyBase
    {
        private final Function0 loader;
        private SoftReference softValue;
        
        public SoftLazy(final Object initialValue, final Function0 initializer) {
            this.softValue = null;
            this.loader = initializer;
            // A null initialValue leaves nothing cached, so the first get calls the loader; lazy
            // relies on this.
            if (initialValue != null) {
                this.softValue = new SoftReference(this.maskNull(initialValue));
            }
        }
        
        @Override
        public Object get() {
            Object result = null;
            if (this.softValue != null) {
                result = this.softValue.get();
                // Stored values are masked and never null, so null here means the reference was
                // cleared and the value must be reloaded.
                if (result != null) {
                    return this.unmaskNull(result);
                }
            }
            result = this.loader.invoke();
            this.softValue = new SoftReference(this.maskNull(result));
            return result;
        }
    }
    
    public static class StrongLazy extends LazyBase
    {
        private final Function0 loader;
        private Object value;
        
        public StrongLazy(final Function0 initializer) {
            this.value = null;
            this.loader = initializer;
        }
        
        @Override
        public Object get() {
            Object result = null;
            // After the first load, value holds the result or the sentinel and is never null, so
            // the loader runs once per instance.
            if (this.value != null) {
                result = this.value;
                return this.unmaskNull(result);
            }
            result = this.loader.invoke();
            this.value = this.maskNull(result);
            return result;
        }
    }
}
