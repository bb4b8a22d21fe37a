/*
 * Four int constants that javac inlines into any code that reads them, so a changed value reaches
 * callers only after they are recompiled.
 */
package app.res;

public abstract class StringResourceIds {
    public static final int stringId0 = 2131952134;
    public static final int stringId1 = 2131952247;
    public static final int stringId2 = 2131952259;
    public static final int stringId3 = 2131952260;
}
