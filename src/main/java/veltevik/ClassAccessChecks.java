package veltevik;

import java.lang.reflect.Proxy;

/** Package, proxy interface and class loader access checks, performed only
 *  when a SecurityManager is installed. */
abstract class ClassAccessChecks {

  /** Checks package access for the class and, for non-standard proxies,
   *  for each of its interfaces. */
  static void checkClassAccess(Class<?> type) {
    // The interfaces of a proxy are checked through checkProxyInterfaces, which calls back here.
    // Interfaces are never proxy classes, so the recursion ends after one level.
    checkPackageAccess(type.getName());
    if (isNonStandardProxy(type))
      checkProxyInterfaces(type);
  }

  /** Checks access to every interface of a proxy class when a
   *  SecurityManager is installed.
   *  @param cl a class; classes that are not proxies are ignored */
  static void checkProxyInterfaces(Class<?> cl) {
    if (System.getSecurityManager() == null || !Proxy.isProxyClass(cl))
      return;

    final Class<?>[] interfaces = cl.getInterfaces();
    for (final Class<?> c : interfaces)
      checkClassAccess(c);
  }

  /** Checks access to each given class whose class loader is foreign to
   * the caller's class loader, when a SecurityManager is installed.
   * @param callerLoader the class loader of the calling code
   * @param classes the classes to be checked */
  static void checkClassLoaders(ClassLoader callerLoader,
                                Class<?>... classes) {
    if (System.getSecurityManager() == null)
      return;

    for (Class<?> c : classes) {
      final ClassLoader cl = c.getClassLoader();
      if (isForeignLoader(callerLoader, cl))
        checkClassAccess(c);
    }
  }

  /** Returns true if ancestor is a parent of loaderToTest, directly or
   *  further up the parent chain. */
  private static boolean isAncestorLoader(ClassLoader ancestor, ClassLoader loaderToTest) {
    // loaderToTest must be non-null. The loop stops once getParent returns null, which stands for
    // the bootstrap loader.
    ClassLoader cl = loaderToTest;

    do {
      cl = cl.getParent();
      if (ancestor == cl) return true;
    } while (cl != null);

    return false;
  }

  /** Returns true for proxy classes outside the com.sun.proxy package. */
  static boolean isNonStandardProxy(Class<?> type) {
    final String name = type.getName();
    final int lastDot = name.lastIndexOf('.');
    // A class in the unnamed package gets an empty package name, which never equals com.sun.proxy.
    final String pkg = (lastDot != -1) ? name.substring(0, lastDot) : "";
    return Proxy.isProxyClass(type) && !pkg.equals("com.sun.proxy");
  }

  /** Compares two ClassLoaders by identity.
   * @param callerLoader class loader of caller
   * @param clLoader class loader of the class to be checked
   * @return true if callerLoader is non-null, differs from clLoader and is
   *    not an ancestor of clLoader */
  static boolean isForeignLoader(ClassLoader callerLoader, ClassLoader clLoader) {
    // A null caller loader is never foreign. A non-null caller checking a class from the bootstrap
    // loader, whose loader is null, is always foreign.
    return callerLoader != null &&
        callerLoader != clLoader &&
        (clLoader == null || !isAncestorLoader(callerLoader, clLoader));
  }

  /** Asks an installed SecurityManager to check access to the package of
   * the given class.
   * @param className a binary class name; for array class names the
   *    element class name after the last [ and type letter is used,
   *    see Class.getName */
  static void checkPackageAccess(String className) {
    final SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // Internal names with slashes are accepted as well as binary names.
      String cname = className.replace('/', '.');
      if (cname.startsWith("[")) {
        // This skips every [ plus the type letter. For "[[Ljava.lang.String;" b is 3, leaving
        // "java.lang.String;", which is checked as package java.lang. For a primitive array such
        // as "[I" b is 2, which is not below the length, so no dot is found and no check runs.
        int b = cname.lastIndexOf('[') + 2;
        if (b > 1 && b < cname.length()) {
          cname = cname.substring(b);
        }
      }
      int i = cname.lastIndexOf('.');
      if (i != -1) {
        sm.checkPackageAccess(cname.substring(0, i));
      }
    }
  }
}
