/*
 * Reaches non-public fields, constructors and methods of the java.io serialization classes
 * ObjectStreamClass, ObjectStreamField, OptionalDataException and ObjectInputStream by reflection,
 * so a custom object input stream in this package can drive the descriptor logic the standard
 * stream uses. Each helper repeats the same steps on every call: look the member up by name and
 * exact parameter types, make it accessible, then read, construct or invoke it. Nothing is cached
 * between calls, so every call pays the lookup cost again. Any failure, whether in lookup, in
 * access or inside the target itself, reaches the caller as a RuntimeException through
 * throwUnchecked.
 */
package veltevik;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.OptionalDataException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Provides reflective access to non-public members of ObjectStreamClass
 *  and related java.io classes.
 *  Any Exception thrown while accessing these fields, constructors or methods
 *  is rethrown as a RuntimeException. */
abstract class ObjectStreamAccess {
  /**
   * Wraps the checked exception so the helpers can keep unchecked signatures. When the reflected
   * target itself throws, Method.invoke and Constructor.newInstance deliver an
   * InvocationTargetException, so the caller's RuntimeException has that as its cause and the
   * original error one level deeper.
   */
  private static void throwUnchecked(final Exception ex) {
    throw new RuntimeException(ex);
  }

  /**
   * getDeclaredField searches only the runtime class of streamClass, not its superclasses, so desc
   * must be declared directly on that class or NoSuchFieldException is wrapped and thrown.
   */
  static ObjectStreamClass getDesc(final Object streamClass) {
    try {
      final Field f = streamClass.getClass().getDeclaredField("desc");
      f.setAccessible(true);
      return (ObjectStreamClass) f.get(streamClass);
    } catch (Exception ex) {
      throwUnchecked(ex);
      // Unreachable, since throwUnchecked always throws, but required because the compiler cannot
      // see that a void method never returns normally. The same holds for every default return
      // after throwUnchecked below, so a null, false or 0 result always comes from the target
      // itself.
      return null;
    }
  }

  static boolean getHasData(final Object streamClass) {
    try {
      final Field f = streamClass.getClass().getDeclaredField("hasData");
      f.setAccessible(true);
      // Field.get boxes the primitive into a Boolean and the cast unboxes it; a field of another
      // type fails here with ClassCastException, which the catch wraps like any other failure.
      return (boolean) f.get(streamClass);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  /**
   * Calls the no-argument constructor of ObjectStreamClass and returns the new, uninitialized
   * descriptor.
   */
  static ObjectStreamClass createStreamClass() {
    try {
      final Constructor<ObjectStreamClass> c =
          ObjectStreamClass.class.getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static ObjectStreamField createStreamField(
      String name, String signature, boolean unshared) {
    try {
      // The parameter types must match the declared constructor exactly (name, signature string,
      // unshared flag), or getDeclaredConstructor throws NoSuchMethodException.
      final Class<?>[] constrArgs = {String.class, String.class, boolean.class};
      final Constructor<ObjectStreamField> c =
          ObjectStreamField.class.getDeclaredConstructor(constrArgs);
      c.setAccessible(true);
      return c.newInstance(name, signature, unshared);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  /**
   * Selects the int constructor of OptionalDataException; createOptionalDataEof below differs only
   * in selecting the boolean constructor.
   */
  static OptionalDataException createOptionalDataLength(int length) {
    try {
      final Class<?>[] constrArgs = {int.class};
      final Constructor<OptionalDataException> c =
          OptionalDataException.class.getDeclaredConstructor(constrArgs);
      c.setAccessible(true);
      return c.newInstance(length);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static OptionalDataException createOptionalDataEof(boolean eof) {
    try {
      final Class<?>[] constrArgs = {boolean.class};
      final Constructor<OptionalDataException> c =
          OptionalDataException.class.getDeclaredConstructor(constrArgs);
      c.setAccessible(true);
      return c.newInstance(eof);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static void invokeBytesToDoubles(
      byte[] src, int srcpos, double[] dst, int dstpos, int nDoubles) {
    try {
      // src.getClass() and dst.getClass() evaluate to byte[].class and double[].class, which fixes
      // the lookup signature. Because they run inside the try, a null array fails with
      // NullPointerException and is wrapped like any other error.
      Method m = ObjectInputStream.class.getDeclaredMethod("bytesToDoubles",
          new Class<?>[] {
              src.getClass(), int.class,
              dst.getClass(), int.class, int.class
          });
      m.setAccessible(true);
      // The target is static, so the receiver is null; srcpos, dstpos and nDoubles are passed
      // through unchecked, leaving range checks to the target.
      m.invoke(null, src, srcpos, dst, dstpos, nDoubles);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeBytesToFloats(
      byte[] src, int srcpos, float[] dst, int dstpos, int nFloats) {
    try {
      Method m = ObjectInputStream.class.getDeclaredMethod("bytesToFloats",
          new Class<?>[] {
              src.getClass(), int.class,
              dst.getClass(), int.class, int.class
          });
      m.setAccessible(true);
      // Same static call as invokeBytesToDoubles, selected with float[] instead of double[] for
      // the destination.
      m.invoke(null, src, srcpos, dst, dstpos, nFloats);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeCheckDeserialize(ObjectStreamClass osc) {
    try {
      // checkDeserialize returns nothing, so its only visible effect here is an exception, which
      // arrives as a RuntimeException wrapping an InvocationTargetException.
      Method m = osc.getClass().getDeclaredMethod("checkDeserialize");
      m.setAccessible(true);
      m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeComputeFieldOffsets(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("computeFieldOffsets");
      m.setAccessible(true);
      m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static Object[] invokeGetClassDataLayout(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("getClassDataLayout");
      m.setAccessible(true);
      return (Object[]) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static ObjectStreamField invokeGetField(ObjectStreamClass osc, String name,
                                          Class<?> type) {
    try {
      // name.getClass() is String.class and type.getClass() is Class.class, so this finds
      // getField(String, Class); both arguments must be non-null or getClass throws inside the
      // try.
      Method m =
          osc.getClass().getDeclaredMethod("getField", new Class<?>[] {
              name.getClass(), type.getClass()
          });
      m.setAccessible(true);
      return (ObjectStreamField) m.invoke(osc, name, type);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static ObjectStreamField[] invokeGetFields(ObjectStreamClass osc,
                                             boolean getUnshared) {
    try {
      // The boolean argument is auto-boxed for invoke and matched against the primitive boolean
      // parameter of the looked-up method.
      Method m = osc.getClass().getDeclaredMethod("getFields", boolean.class);
      m.setAccessible(true);
      return (ObjectStreamField[]) m.invoke(osc, getUnshared);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static ObjectStreamClass invokeGetLocalDesc(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("getLocalDesc");
      m.setAccessible(true);
      return (ObjectStreamClass) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static int invokeGetNumObjFields(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("getNumObjFields");
      m.setAccessible(true);
      // The Integer returned by invoke is unboxed by the cast; a null result would throw
      // NullPointerException here, which is then wrapped.
      return (int) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return 0;
    }
  }

  static int invokeGetPrimDataSize(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("getPrimDataSize");
      m.setAccessible(true);
      return (int) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return 0;
    }
  }

  static ClassNotFoundException invokeGetResolveException(
      ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("getResolveException");
      m.setAccessible(true);
      return (ClassNotFoundException) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static boolean invokeHasBlockExternalData(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("hasBlockExternalData");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static boolean invokeHasReadObjectMethod(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("hasReadObjectMethod");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static boolean invokeHasReadObjectNoDataMethod(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("hasReadObjectNoDataMethod");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static boolean invokeHasReadResolveMethod(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("hasReadResolveMethod");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static boolean invokeHasWriteObjectData(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("hasWriteObjectData");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static void invokeInitNonProxy(ObjectStreamClass osc, ObjectStreamClass model,
                                 Class<?> cl, ClassNotFoundException resolveEx,
                                 ObjectStreamClass superDesc) {
    try {
      final Class<?>[] params = {
          ObjectStreamClass.class, Class.class, ClassNotFoundException.class,
          ObjectStreamClass.class
      };
      // The arguments passed to invoke below must follow the order of params: model, cl,
      // resolveEx, superDesc.
      Method m = osc.getClass().getDeclaredMethod("initNonProxy", params);
      m.setAccessible(true);
      m.invoke(osc, model, cl, resolveEx, superDesc);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeGetResolveExceptionFor(ObjectStreamClass osc, Class<?> type,
                                           ClassNotFoundException resolveEx,
                                           ObjectStreamClass osc1) {
    try {
      final Class<?>[] params = {
          Class.class, ClassNotFoundException.class, ObjectStreamClass.class
      };
      // Selects the three-argument getResolveException overload, distinct from the no-argument one
      // used by invokeGetResolveException, and discards any result.
      Method m = osc.getClass().getDeclaredMethod("getResolveException", params);
      m.setAccessible(true);
      m.invoke(osc, type, resolveEx, osc1);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeReadObject(ObjectStreamClass osc, Object obj,
                               DecryptingObjectInputStream ois) {
    try {
      // The looked-up signature takes an ObjectInputStream, so the given stream fills that
      // position; invoke checks argument types at run time and reports a mismatch as
      // IllegalArgumentException, which gets wrapped.
      final Class<?>[] params = {Object.class, ObjectInputStream.class};
      Method m = osc.getClass().getDeclaredMethod("invokeReadObject", params);
      m.setAccessible(true);
      m.invoke(osc, obj, ois);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeReadObjectNoData(ObjectStreamClass osc, Object obj) {
    try {
      Method m = osc.getClass().getDeclaredMethod("invokeReadObjectNoData",
                                                  Object.class);
      m.setAccessible(true);
      m.invoke(osc, obj);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static Object invokeReadResolve(ObjectStreamClass osc, Object obj) {
    try {
      Method m = osc.getClass().getDeclaredMethod("invokeReadResolve",
                                                  Object.class);
      m.setAccessible(true);
      // The target's result is returned unchanged, including null.
      return m.invoke(osc, obj);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static boolean invokeIsEnum(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("isEnum");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static boolean invokeIsExternalizable(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("isExternalizable");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static boolean invokeIsInstantiable(ObjectStreamClass osc) {
    try {
      Method m = osc.getClass().getDeclaredMethod("isInstantiable");
      m.setAccessible(true);
      return (boolean) m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return false;
    }
  }

  static Object invokeNewInstance(ObjectStreamClass osc) {
    try {
      // This is the descriptor's own no-argument newInstance method, not Class.newInstance; its
      // result is returned as a plain Object.
      Method m = osc.getClass().getDeclaredMethod("newInstance");
      m.setAccessible(true);
      return m.invoke(osc);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }

  static void invokeSetObjFieldValues(ObjectStreamClass osc, Object obj,
                                      Object[] values) {
    try {
      // values.getClass() is the runtime array class, so the lookup matches an Object[] parameter
      // only when values is exactly an Object[]; an array such as String[] searches for a
      // different signature and fails with NoSuchMethodException.
      final Class<?>[] params = {Object.class, values.getClass()};
      Method m = osc.getClass().getDeclaredMethod("setObjFieldValues", params);
      m.setAccessible(true);
      m.invoke(osc, obj, values);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  static void invokeSetPrimFieldValues(ObjectStreamClass osc, Object obj,
                                       byte[] data) {
    try {
      // data.getClass() is byte[].class for any non-null array, so the signature is fixed; a null
      // data array fails inside the try.
      final Class<?>[] params = {Object.class, data.getClass()};
      Method m = osc.getClass().getDeclaredMethod("setPrimFieldValues", params);
      m.setAccessible(true);
      m.invoke(osc, obj, data);
    } catch (Exception ex) {
      throwUnchecked(ex);
    }
  }

  // ObjectStreamField
  static Object invokeFieldAccessor(ObjectStreamField field) {
    // Calls the no-argument getField of ObjectStreamField, not the two-argument getField of
    // ObjectStreamClass used by invokeGetField, and returns its result untyped.
    try {
      Method m = field.getClass().getDeclaredMethod("getField");
      m.setAccessible(true);
      return m.invoke(field);
    } catch (Exception ex) {
      throwUnchecked(ex);
      return null;
    }
  }
}
